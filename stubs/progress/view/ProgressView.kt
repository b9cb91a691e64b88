// Stand-in for the outside `progress` package: how progress is shown. The stand-in draws no bar.
package progress.view

interface ProgressView

class PlainProgressView : ProgressView
