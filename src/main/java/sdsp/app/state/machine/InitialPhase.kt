/*
 * Builds the model the conversion starts from and registers the components that later phases run.
 * execute first stores those components. With one network it converts that network's graph
 * definition to a model, writes the main graph name back into the network and copies the source
 * file into the temp directory. With several networks it merges them into one model and writes it
 * out as a graph definition in that same temp directory. The model is only logged as debug
 * metadata, the result is always empty with exit value 0, and nextPhase always leads to
 * ConvFePhase.
 */
package sdsp.app.state.machine

import java.io.File
import java.io.FileNotFoundException

import sdsp.app.ConvMain
import sdsp.app.ConvMainCfg
import sdsp.app.Network
import sdsp.app.component.ComponentsHolder
import sdsp.app.component.ConvBeComponent
import sdsp.app.component.ConvFeComponent
import sdsp.app.component.ConverterFm2LmComponent
import sdsp.app.component.ConverterPackerComponent
import sdsp.app.logging.DebugMetadataMessage
import sdsp.app.logging.DuplicateNetworksNamesFoundException
import sdsp.app.utils.Files
import sdsp.app.utils.copyUnimodel

import sdsplogger.progress.AnalysedOutput

import uni.model.converter.GraphDefToUniModelConverter
import uni.model.converter.UniModelPath
import uni.model.converter.UniModelToGraphDefConverter
import uni.model.generator.UniModelGenerator
import uni.model.model.UniModel
import uni.model.validation.ValidationCfg

class InitialPhase(override val cfg: ConvMainCfg, override val currentState: CurrentState) : ConverterPhase(cfg, currentState) {



    override val componentName = "initial"
    /**
     * Computed once, when the phase is built, from the cfg passed to the constructor.
     */
    override val tempOutputDir : File = getTempVanillaUnimodelDirName(cfg).file
    override val errorMessagePrefix = null


    override fun execute(): AnalysedOutput {
        generateComponentsInAdvance(cfg)

        val model: UniModel = try {

            // A single network needs no merge, so its model is used as converted and no graph id
            // or metadata key gets a suffix.
            if (cfg.networks().size == 1) {
                val singleUniModel = GraphDefToUniModelConverter.convert(cfg.networks().first().path)
                //todo: Now assuming single main graph
                //setting only main graph name in network
                cfg.networks().first().networkName = singleUniModel.uniGraphs.first().name
                // The copy lands at <temp dir>/<conversion name>/<conversion name>.um.pb, the same
                // file name pattern the multi-network branch writes through its UniModelPath.
                File(cfg.networks().first().path).copyUnimodel(File("${getTempVanillaUnimodelDirName(cfg)}/${cfg.generateConversionName()}/${cfg.generateConversionName()}.um.pb"))
                singleUniModel
            } else {
                val unimodelUnited = uniteUniModels(cfg.networks())
                // generate graphDef from unimodel in temp dir
                UniModelToGraphDefConverter.convert(unimodelUnited, UniModelPath(Files(getTempVanillaUnimodelDirName(cfg).file, cfg.generateConversionName()).absolute, cfg.generateConversionName()))
                unimodelUnited
            }
        } catch (e: FileNotFoundException) {
            // A missing input file is printed to standard output and then rethrown, so the phase
            // still fails.
            System.out.print(e.toString())
            System.out.print(e.message)
            throw e
        }

        ConvMain.logger.message(DebugMetadataMessage(model))

        return AnalysedOutput(0, emptyList(), emptyList())
    }

    /**
     * Merges several networks into one model. A model cannot hold duplicate graph names, so graph
     * ids and metadata keys get the network's index as a suffix and ordinals are shifted to stay
     * distinct.
     */
    private fun uniteUniModels(networks: List<Network>): UniModel {
        val model = UniModelGenerator.generateModel(ValidationCfg())
        // UniModel cannot have duplicate graph name inside. because of that we need to "cover" it in postfix not relevant
        // to user.

        // Check there's no duplicate networks names
        val networksNames = networks.map { it.networkName }
        val networksNamesNonDuplicates = networksNames.toSet()

        // The check runs on the names held before conversion. Each name is later overwritten with
        // that network's first graph name, and those overwritten names are not checked again.
        if (networksNames.size != networksNamesNonDuplicates.size) { throw DuplicateNetworksNamesFoundException()}


        var ordinalDelta = 0
        val umMetadata = mutableMapOf<String, String>()

        // For example, with networks of 2 and 1 graphs, network 0 keeps its ordinals and graph "g"
        // becomes "g_0", while network 1's graph "g" becomes "g_1" with ordinal plus 2. Metadata
        // key "k" becomes "k0" or "k1".
        networks.forEachIndexed { index, network ->
            val innerUm = GraphDefToUniModelConverter.convert(network.path)
            // Take main graph name
            network.networkName = innerUm.uniGraphs.first().name

            // IMPORTANT: changing metadata names so they will not collide
            innerUm.metadata.entries.forEach {md -> umMetadata.put(md.key+index, md.value)}

            innerUm.uniGraphs.forEach { ug ->
                val graph_id = ug.id + "_" + index // IMPORTANT: changing so graphs names will not collide
                // The graph must exist before its layers and edges are added, because those calls
                // find it by graph_id.
                UniModelGenerator.generateGraphInModel(model, ug.name, graph_id, ug.ordinal + ordinalDelta, ug.metadata)
                ug.layerNode.forEach { ul ->
                    UniModelGenerator.addLayerToGraphInModel(
                        model,
                        graph_id,
                        ul
                    )
                }
                ug.uniEdges.forEach { ue ->
                    UniModelGenerator.addEdge(
                        model, graph_id,
                        ue.from,
                        ue.to,
                        ue.fromIndex,
                        ue.toIndex
                    )
                }
            }
            // Shifting by this network's graph count keeps the next network's ordinals clear of
            // the ones already used.
            ordinalDelta += innerUm.uniGraphs.size
        }

        // add the collected metadata entries to the built model
        return umMetadata.map { md -> md }.fold(UniModelGenerator.build(model)) { modelBuilt, md ->
            modelBuilt.addMetadataEntry(md.key, md.value)
        }
    }

    override fun nextPhase(result: AnalysedOutput): ConverterPhase = ConvFePhase(cfg, currentState)

    private fun generateComponentsInAdvance(cfg: ConvMainCfg) {
         // When TA is configured, the front-end component is given a filter for
         // insufficient-memory errors.
         if (cfg.isConfiguredToRunTA()){ // add TA filter
            ComponentsHolder.storeComponent(ConvFeComponent(filterPatterns = listOf(filterInsufficientMemoryError)))
         } else {
            ComponentsHolder.storeComponent(ConvFeComponent())
         }

        // If the user asked only memory report part of the tool is required
        if (cfg.memoryReport != true) {
            // These run unless memoryReport is exactly true, so both null and false register them.
            ComponentsHolder.storeComponent(ConverterFm2LmComponent())
            ComponentsHolder.storeComponent(ConvBeComponent(filterPatterns = listOf(filterInsufficientCfgMemoryError)))
            ComponentsHolder.storeComponent(ConverterPackerComponent())
        }

    }


}
