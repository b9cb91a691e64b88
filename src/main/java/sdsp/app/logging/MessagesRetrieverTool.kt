/*
 * Writes messages.readme.md, a markdown table listing the message classes in this package, found
 * by reflection. The tool recreates the file and writes a fixed header. It then scans
 * sdsp.app.logging for classes that directly extend one of the severity-named message base
 * classes. Each such class is built with placeholder arguments, and its code, severity and text
 * are written as one table row. The main function simply runs this.
 */
package sdsp.app.logging

import java.io.File
import java.util.Locale
import kotlin.reflect.full.createType
import kotlin.reflect.full.primaryConstructor
import message.IMessage
import message.Severity
import org.reflections.Reflections
import uni.model.generator.UniModelGenerator
import uni.model.model.UniModel
import uni.model.validation.ValidationCfg

object MessagesRetrieverTool {

    fun retrieveMessages() {
        val readmeFile = File("messages.readme.md")
        // The file is deleted and then created again, so every run starts from an empty file
        // instead of appending to an earlier table.
        readmeFile.delete()
        readmeFile.createNewFile()
        readmeFile.appendText("# Messages in ConvMain\n")
        readmeFile.appendText("## General\n")
        readmeFile.appendText("- These messages are logged in several cases. Sometime the messages description" +
            " depends on the current situation and therefore cannot be fully described here\n")
        readmeFile.appendText("\n" + "\n")
        readmeFile.appendText("| Code | Severity | Text |\n")
        readmeFile.appendText("| ----- | ----- | ----- |\n")
        val reflections = Reflections("sdsp.app.logging")
        // Each Severity name is lowercased and then capitalized, so a value named WARN becomes
        // message.WarnMessage.
        val legitKeys = Severity.values().map { "message.${it.toString().lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }}Message" }
        // The SubTypes index maps a supertype name to its direct subtypes. Keeping only the
        // severity base keys leaves out the exception classes and any indirect subclasses. The
        // call throws if the scan recorded no subtypes at all.
        val subtypes = reflections.store["SubTypes"]!!.filterKeys { it in legitKeys }.values.flatten()
        subtypes.forEach {
            val constructor = Class.forName(it).kotlin.primaryConstructor!!
            // Each String parameter gets a placeholder such as \<path value\>, escaped for
            // markdown, and a model an empty one. Any other parameter type stops the run.
            val paramsForCtor = constructor.parameters.associateWith {
                when (it.type) {
                    String::class.createType(),
                    String::class.createType(nullable = true) -> "\\<${it.name} value\\>"
                    UniModel::class.createType() -> UniModelGenerator.build(UniModelGenerator.generateModel(ValidationCfg()))
                    else -> throw NotImplementedError("${it.type} is not handled yet")
                }
            }
            // Every constructor parameter is given a value, so default parameter values are never
            // used here.
            val message = constructor.callBy(paramsForCtor) as IMessage
            // Newlines are replaced so that multi-line texts stay within a single markdown table
            // row.
            readmeFile.appendText("| ${message.code} | ${message.severity} | ${message.text.replace("\n", "<new line>")} |\n")
        }
    }
}

const val escape = "\\"

fun main() {
    MessagesRetrieverTool.retrieveMessages()
}
