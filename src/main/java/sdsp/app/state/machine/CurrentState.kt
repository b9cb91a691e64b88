/*
 * Holds the mutable state that phases share as the machine advances, such as directories, results
 * and the recorded failure.
 */
package sdsp.app.state.machine

import java.io.File

import sdsp.app.component.CommandParams
import sdsp.app.utils.Files

import message.ErrorMessage

import uni.model.model.UniModel

/**
 * Phases append temp directories and set failureException here. Because every field is a var,
 * data-class equality follows later mutations.
 */
data class CurrentState(
    var convFeDir: Files = Files(),
    var convBeDir: Files = Files(),
    var convFeCommandParams: CommandParams? = null,
    var extraParams: Map<String, Any?> = emptyMap(),
    var convFeSucceeded: Boolean = false,
    var convBeSucceeded: Boolean = false,
    var uniModel: UniModel? = null,
    var ismErrorMessage: ErrorMessage? = null,
    var tempOutputDirList: MutableList<File> = mutableListOf(),
    var failureException: Exception? = null
)
