package ta

import conversion.TilingParams
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import progress.model.ProgressStep
import sdsplogger.SdspFailException

/**
 * The main tiling function, finds which FLNs in the schedule should be tiled
 * and how, and returns it as a [TilingParams] object
 * @param availableMemory the amount of L1 memory available for use by the SDSP program
 * @param net a computational graph, represents the parsed network
 * @param schedule a list of FLNs, dominant topological sorting of the computational graph
 * @param netConvention the format of feature boxes in this network. relevant to which axis we split the network in deepslicing (C or H)
 */
fun tile(
    net: NeuralNetwork,
    schedule: List<Fln>,
    availableMemory: Int,
    netConvention: String
): TilingParams {
    Logger.notifyProgress(ProgressStep(0, 1))

    Logger.logger.message(TilingAdvisorStart(net.name))
    Logger.logger.debug("Dynamic memory size: $availableMemory")
    if (availableMemory <= 0) {
        Logger.logger.message(NegativeMemory(net.name, availableMemory))
        throw IllegalArgumentException("Available memory needs to be greater than 0")
    }
    val memoryNeeded = findMemoryNeededPerLayer(net)
    // The map is built from net.flnSchedule rather than the schedule argument, so this only checks
    // that the two have the same size.
    assert(memoryNeeded.size == schedule.size)
    // The map keeps schedule order, so first and last are the earliest and latest FLNs whose total
    // exceeds the available memory.
    val overflowLayers = memoryNeeded.filter { it.value.total > availableMemory }
        .keys.toList()
    // When nothing overflows, the most memory-hungry FLN is tiled alone. The !! throws if the net
    // has no FLNs.
    val (firstFln, lastFln) = if (overflowLayers.isEmpty()) {
        val bestFln = memoryNeeded.maxByOrNull { it.value.total }!!.key
        Pair(bestFln, bestFln)
    }
    else
        Pair(overflowLayers.first(), overflowLayers.last())
    return tileFln(net, firstFln, lastFln, availableMemory, memoryNeeded, netConvention)
        .also { Logger.logger.message(SolutionFound(net.name)) }
}

/**
 * Finds the range of FLNs to be tiled, based on [firstFln] and [lastFln],
 * then calculates how many times we should split the output of those FLNs
 * @param firstFln the first Fln to be tiled
 * @param lastFln the last Fln to be tiled
 * @param dynamicMemory the amount of L1 memory available for use by the SDSP program
 * @param memoryNeeded a map which states how much memory is needed for every layer in the network
 * @param netConvention the format of feature boxes in this network. relevant to which axis we split the network in deepslicing (C or H)
 */
fun tileFln(
    net: NeuralNetwork,
    firstFln: Fln,
    lastFln: Fln,
    dynamicMemory: Int,
    memoryNeeded: Map<Fln, MemoryUsage>,
    netConvention: String
): TilingParams {
    val (start, end) = findStartEnd(net, firstFln, lastFln, dynamicMemory)
    val axis = when (netConvention) {
        "HWC" -> 0
        "CHW" -> 1
        else -> throw IllegalArgumentException("Tiling Advisor got illegal net Convention: $netConvention")
    }
    val maxMemory = memoryNeeded.values.map { it.total }.maxOrNull()
    // The maximum is taken over every layer, not only the tiled range. With a maximum of 2500 and
    // 1000 available, 2.5 rounds to 3, giving 4 partitions. An empty map gives 1.
    val numOfPartitions = (maxMemory?.toDouble()?: 0.0) / dynamicMemory
    return TilingParams(
        net.name,
        net.ordinal,
        start.firstLayerId,
        end.lastLayerId,
        axis,
        numOfPartitions.roundToInt() + 1
    )
}

/**
 * Finds the range of FLNs to be tiled together, from the returned start to the returned end (including).
 * The start is searched among the ancestors of [startFln] and the end among the descendants of [endFln].
 * @param startFln the first FLN that must be in the group of FLNs to be tiled together
 * @param endFln the last FLN that must be in the group of FLNs to be tiled together
 */
fun findStartEnd(
    net: NeuralNetwork,
    startFln: Fln,
    endFln: Fln,
    dynamicMemory: Int
): Pair<Fln, Fln> {
    val reasonsStart = listOf("Fln is not tileable",
        "Not all paths that reach end fln come from start",
        "Memory of inputs is too big")
    val reasonsEnd = listOf("Fln is not tileable",
        "Not all paths that come from start fln reach the end fln",
        "Memory of outputs is too big")
    val ancestorsStart = net.ancestorsDfs(startFln).iterator()
    val descendantsEnd = net.descendantsDfs(endFln).iterator() //Todo: handle when end is not tileable, get descendants of it as well
    // The counter is shared by reference so that all recursive calls add to one running total for
    // progress.
    val numOfNodesPassed =
        Ref.IntRef() // used to detect and report no-solution-found issues and for reporting progress
    // Progress total. With 10 FLNs, start at index 3 and end at index 7, this is 3 + 10 - 7 = 6.
    val min =
        net.flnSchedule.indexOf(startFln) + net.flnSchedule.size - net.flnSchedule.indexOf(
            endFln
        )
    return findStartEndInner(net, dynamicMemory, reasonsStart, reasonsEnd, ancestorsStart,
        numOfNodesPassed, min, descendantsEnd, startFln, endFln)
}

/**
 * Finds all the pivot points in schedule, each of which represents a point between [schedule][0] and its end
 * in which all memory requirements up to that point are already satisfied.
 */
fun findPivots(
    net: NeuralNetwork,
    schedule: List<Fln>
): List<Fln> {
    var usedTensors = listOf<Tensor>()
    var finishedFlns = listOf<Fln>()
    var pivots = listOf<Fln>()

    // The pivot check runs after consumed inputs are released and before this FLN's outputs are
    // added. So a pivot is an FLN at which no earlier tensor is still waiting for a consumer.
    for (fln in schedule) {
        finishedFlns += fln
        //no longer need tensors that final usage flns have already consumed
        for (t in net.predecessors(fln)) {
            if (finishedFlns.containsAll(net.successors(t)))
                usedTensors -= t
        }

        if (usedTensors.isEmpty())
            pivots += fln

        for (t in net.successors(fln)) {
            if (t !in usedTensors)
                usedTensors += t
        }
    }
    return pivots
}

/**
 * Returns a map which assigns the memory needed for every layer (not only of tileable layers) as
 * <input size, output size, size of extra memory needed for other presently live tensors>.
 */
fun findMemoryNeededPerLayer(
    net: NeuralNetwork
): Map<Fln, MemoryUsage> {
    val schedule = net.flnSchedule
    var usedTensors = listOf<Tensor>()
    var finishedFlns = listOf<Fln>()
    var memoryNeeded = mapOf<Fln, MemoryUsage>()
    // Graph inputs have no producer, so they are live from the first FLN.
    usedTensors += net.nodes().filterIsInstance<Tensor>()
        .filter { t -> net.predecessors(t).isEmpty() }

    for (fln in schedule) {
        // Outputs are added before measuring, so each FLN's own outputs count toward its usage.
        for (t in net.successors(fln)) {
            if (t !in usedTensors)
                usedTensors += t
        }

        val inputSize = usedTensors
            .filter { t -> net.successors(t).contains(fln) }
            .sumOf { it.dynamicSize }
        val outputSize = usedTensors
            .filter { t -> net.predecessors(t).contains(fln) }
            .sumOf { it.dynamicSize }
        // Sidepass is what stays live across this FLN without being read or written by it.
        val sidepassSize = usedTensors
            .filter { t ->
                !net.successors(t).contains(fln)
                        && !net.predecessors(t).contains(fln)
            }.sumOf { it.dynamicSize }
        memoryNeeded += fln to MemoryUsage(inputSize, outputSize, sidepassSize)

        finishedFlns += fln
        // A tensor is released only once every consumer has run.
        for (t in net.predecessors(fln)) {
            if (finishedFlns.containsAll(net.successors(t)))
                usedTensors -= t
        }
        // Outputs with no consumer are freed right after the FLN that made them.
        for (t in net.successors(fln)) { //if tensor has no successors - get rid of it
            if (net.successors(t).isEmpty())
                usedTensors -= t
        }
    }
    return memoryNeeded
}

private fun nextFln(
    net: NeuralNetwork,
    numOfNodesPassed: Ref.IntRef,
    potentialNumOfNodes: Int,
    iter: Iterator<Fln>,
    msg: String
): Fln {
    if (!iter.hasNext()) {
        val e = NoSolutionFoundMessage(net.name, msg)
        throw SdspFailException(e)
    }
    // The counter is incremented before reporting, so progress counts the FLN about to be
    // returned.
    numOfNodesPassed.element += 1
    Logger.notifyProgress(ProgressStep(numOfNodesPassed.element, potentialNumOfNodes))
    return iter.next()
}

private fun nextEndFln(
    descendantsEnd: Iterator<Fln>,
    net: NeuralNetwork,
    numOfNodesPassed: Ref.IntRef,
    potentialNumOfNodes: Int,
    end: Fln
): Fln {
    return nextFln(net, numOfNodesPassed, potentialNumOfNodes, descendantsEnd,
        "no more descendants for end: $end")
}

private fun nextStartFln(
    ancestorsStart: Iterator<Fln>,
    net: NeuralNetwork,
    numOfNodesPassed: Ref.IntRef,
    potentialNumOfNodes: Int,
    start: Fln
): Fln {
    return nextFln(net, numOfNodesPassed, potentialNumOfNodes, ancestorsStart,
        "No more ancestors for start: $start")
}

private fun findStartEndInner(net: NeuralNetwork,
                              dynamicMemory: Int,
                              reasonsStart: List<String>,
                              reasonsEnd: List<String>,
                              ancestorsStart: Iterator<Fln>,
                              numOfNodesPassed: Ref.IntRef,
                              potentialNumOfNodes: Int,
                              descendantsEnd: Iterator<Fln>,
                              start: Fln,
                              end: Fln
): Pair<Fln, Fln> {
    // Failure is tested with == false, so a null entry does not count as a failed condition.
    val startConditions: List<Boolean?> = listOf(
        /*start fln*/start.tileable,
        /*all paths through this next stage (up to the first merge) lead to start*/
        allPathsComeFromStart(net, start, end),
        /*must fit in dynamic memory at least twice to be run under deepslicing*/
        net.memoryNeeded[start]!!.input * 2 <= dynamicMemory
    )
    val endConditions: List<Boolean> = listOf(
        /*end fln*/end.tileable,
        /*all paths that can be reached from start come to end*/
        allPathsLeadToEnd(net, start, end),
        /*must fit in dynamic memory at least twice to be run under deepslicing*/
        net.memoryNeeded[end]!!.output * 2 <= dynamicMemory
    )
    // Start is widened first. End only moves once start passes every check, and each move adds one
    // recursion level.
    if (startConditions.any { it == false }) {
        //debug
        val badReasons = startConditions.zip(reasonsStart).filter { it.first == false }.map { it.second }
        Logger.logger.debug("start fln is bad because $badReasons")
        return findStartEndInner(net, dynamicMemory, reasonsStart, reasonsEnd,ancestorsStart,
            numOfNodesPassed, potentialNumOfNodes, descendantsEnd,
            nextStartFln(ancestorsStart, net, numOfNodesPassed, potentialNumOfNodes, start), end)

    } else if (endConditions.any { it == false }) {
        //debug
        val badReasons = endConditions.zip(reasonsEnd).filter { it.first == false }.map { it.second }
        Logger.logger.debug("end fln is bad because $badReasons")
        return findStartEndInner(net, dynamicMemory, reasonsStart, reasonsEnd,
            ancestorsStart, numOfNodesPassed, potentialNumOfNodes, descendantsEnd,
            start, nextEndFln(descendantsEnd, net, numOfNodesPassed, potentialNumOfNodes, end))
    }
    return Pair(start, end)
}
