// Stand-in for the outside `progress` package: how long a component runs, and one progress step.
package progress.model

enum class ProgressDuration { INSTANT, SHORT, STANDARD, ENDLESS }

data class ProgressStep(val current: Int, val total: Int)
