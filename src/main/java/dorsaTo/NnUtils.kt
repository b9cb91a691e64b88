package dorsaTo

import uni.model.validation.ValidationCfg

object NnUtils {
    /**
     * One ValidationCfg is created when NnUtils is first used and then shared by every caller.
     */
    val config = ValidationCfg()
}
