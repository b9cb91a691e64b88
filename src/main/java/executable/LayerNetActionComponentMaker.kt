/*
 * Factory that builds one LayerNetActionComponent per task config, creating the action from that
 * config with the supplied creator.
 */
package executable

import altair.dnn.common.model.net.action.LayerNetAction

import conversion.Component
import conversion.ComponentMaker
import conversion.TaskConfig
import conversion.TaskConvertNetConfig
import conversion.fe.FeComponent

class LayerNetActionComponentMaker(
    desc: FeComponent,
    val creator: (TaskConvertNetConfig) -> LayerNetAction
) : ComponentMaker<FeComponent>(desc) {

    override operator fun invoke(cfg: TaskConfig): Component{
        // The cast throws ClassCastException if the config is not a TaskConvertNetConfig.
        return LayerNetActionComponent(desc, creator(cfg as TaskConvertNetConfig), cfg)
    }
}
