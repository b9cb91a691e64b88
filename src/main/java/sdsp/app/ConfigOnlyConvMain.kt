/*
 * Parses the command line but runs nothing; callers use its buildCfg.
 */
package sdsp.app

class ConfigOnlyConvMain(editCfg:(String)->String={it}):ConvMain(editCfg=editCfg){
    override fun run() {
    }

}
