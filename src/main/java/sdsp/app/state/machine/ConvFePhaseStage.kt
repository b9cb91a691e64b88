/*
 * Enumerates three stages: plain CONVFE, and CONVFE after tiling or after ISMA.
 */
package sdsp.app.state.machine

enum class ConvFePhaseStage {
    CONVFE,
    CONVFE_AFTER_TILING,
    CONVFE_AFTER_ISMA
}
