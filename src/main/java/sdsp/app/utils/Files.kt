package sdsp.app.utils

import java.io.File

/** [Files] is a more convenient representation than a [File] or a raw String,
 *  given that SdspAuto frequently needs to use the file location in bash commands.
 *
 *  Main fields:
 *      .full                                 (full path: readable, leading tilde replaced by home)
 *      .file                                 (convenient java.io.File)
 *      .absolute                             (absolute path string)
 *      .path                                 (java.nio.file.Path)
 *      .fileIntegratedInBashCommand          (full path, in quotes if it contains spaces)
 *      .elems                                (full path split by the platform path separator, without empty elements)
 *
 *  Construction:
 *      Files.home(".sdspauto", testSuite)
 *      Files.home(location_as_string)                                    # create Files from home directory and the given parts
 *          or
 *      Files(location_as_string)                                         # start at root, or if starts with ~ start at home
 *          or
 *      Files("tests/", "whatever")                                       # start at current directory, use elems
 *          or
 *      Files(File(".sdspauto")).withPath("abc")                          # build from a File, then append a part
 *
 * */
@Suppress("MemberVisibilityCanBePrivate")
class Files(originalParts: List<String>) {

    // Convert tilde into HOME
    private val parts = originalParts.fixTilde()

    companion object {

        init {
            // Relative paths resolve against the process working directory while cwd() reads
            // user.dir, so this check, run on first use of the companion, ensures both name the
            // same directory.
            require(File(System.getProperty("user.dir")).canonicalFile == File(".").canonicalFile)
        }

        fun  cwd          (): Files {return Files(System.getProperty("user.dir"))}
        fun  cwd          (vararg s: String): Files {return Files(listOf(System.getProperty("user.dir")) + s.toList())}
        fun  sdspautoHome  (vararg s: String): Files {return Files(System.getProperty("user.home"), ".sdspauto", *s)}
        // user.home never starts with a tilde, so the tilde handling that calls home() cannot
        // loop.
        fun  home         (vararg s: String): Files {return Files(System.getProperty("user.home"), *s)}

        fun matchOne(where: String, pattern: String): Files? {
            // walk() yields the where directory itself first, so it can match too; children follow
            // listing order, not sorted.
            val f = File(where).walk().maxDepth(1).firstOrNull{it.name.contains(pattern)}
            return f?.let{Files(it)}
        }
        fun matchAll(where: String, pattern: String): Sequence<Files> {
            // As in matchOne, the where directory itself is included when its name contains the
            // pattern.
            return File(where).walk().maxDepth(1).filter{it.name.contains(pattern)}.mapNotNull{ Files(it)}
        }

    }

    /** This holds the full path, to enable simple calculations and re-use by other classes
     * The other fields are calculated from it */
    val full: String = parts.joinToString(File.separator)

    /**
     * Only a space triggers quoting: /a b/c becomes "/a b/c".
     */
    val fileIntegratedInBashCommand: String by lazy{ if (full.contains(" ")) "\"${full}\"" else full }
    val file: File by lazy{ File(full) }
    val absolute by lazy { File(full).absolutePath }
    val path by lazy{ File(full).toPath() }
    /**
     * Empty pieces are dropped, so the leading separator of an absolute path is lost: /tmp/x gives
     * [tmp, x].
     */
    val elems: List<String> by lazy{ full.split(File.separator).filter{ it.isNotEmpty() } }

    /**
     * A relative File is resolved against the working directory now, not when the path is used.
     */
    constructor(file: File)                  :this(listOf(file.absolutePath))           // convert to absolute path
    constructor(vararg s: String)               :this(s.toList())
    constructor(file: File, vararg s: String):this(listOf(file.absolutePath)+s.toList())   // convert to absolute path

    /** Files are often specified as starting with tilde, to simplify their location on different platforms
     * This converts the ~ to "/home/user" for the rest of the program that is used to absolute paths */
    private fun String.fixTilde():String {
        // Only a leading tilde is replaced: ~/x becomes the home path followed by /x.
        if (isNotEmpty() && this[0]=='~') return home().full + drop(1)
        return this
    }
    /** See syntax for [fixTilde] */
    private fun List<String>.fixTilde():List<String>{
        // Only the first part is checked, so a tilde in a later part stays literal.
        if (isNotEmpty()) return listOf(first().fixTilde()) + drop(1)
        return listOf()
    }

    /** Like withPath, but to add an extension (the difference here is the lack of "/".) */
    fun withExtension(p: String) = Files(full+"."+p)

    /** Adds the given parts at the end of [Files] */
    fun withPath(p: String) = Files(full, p)

    /**
     * Each line splits on its first "=" only, so values may contain "="; a line without "=",
     * including an empty one, maps its text to null; a repeated key keeps its last value.
     */
    fun parseProperties(): Map<String, String?> = file
        .readText()
        .lines()
        .map{ it.split("=", limit=2) }
        .mapNotNull { when (it.size) {
            0 -> null
            1 -> it[0] to null
            2 -> it[0] to it[1]
            else -> throw RuntimeException("$it - bad properties line, expecting up to 2 fields like 'key=value' ")
        }}
        .toMap()


    /** Lots of assumptions here: better to access [full], [file], etc */
    override fun toString() = full
}

fun         File.location(): String = absolutePath
/**
 * True when nothing exists at the path, file or directory alike.
 */
fun         File.missing() = !this.exists()
