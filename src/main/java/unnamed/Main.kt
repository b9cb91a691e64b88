/*
 * Runs the parser command. A leading "convert" argument, in any letter case, is first parsed
 * against a bundled JSON config and turned back into flag arguments.
 */
package unnamed

import clipr.Clipr
import parser.parser_dnn_to_dsp.ParserCommand
import parser.parser_dnn_to_dsp.VersionManager
import system.FileTools

  /**
   * main function to run and execute parser
   */

  fun main(args: Array<String>) {
	if (args.isNotEmpty() && args[0].equals("convert", ignoreCase = true)) {
	  val cfgPath = FileTools.resourceAsFile("/parser-cli-config.json").toPath()
	  val cliResult = Clipr(cfgPath).parseArgs(args)
	  val adaptedCmd = adaptedArgs(cliResult.dictionary)
	  ParserCommand("convbe-parser", VersionManager.version).main(adaptedCmd)
	} else
	  ParserCommand("convbe-parser", VersionManager.version).main(args)
  }

  /**
   * For example, {command=convert, verbose=true, dry=false, out=x} becomes [--verbose, --out, x].
   * Entries that are blank or "false" are dropped, and "true" becomes a bare flag.
   */
  fun adaptedArgs(inputMap: Map<String, String>): Array<String> {
	return inputMap.filter { (k, v) -> k != "command" && v.isNotBlank() && v.lowercase() != "false" }
	  .flatMap { (k, v) -> if (v.lowercase() == "true") listOf("--$k") else listOf("--$k", v) }.toTypedArray()
  }
