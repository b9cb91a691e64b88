/*
 * A layer node whose ids default from its name; for example, name "conv" gives firstLayerId "conv
 * first layer".
 */
package ta

class Fln(
    name: String,
    val tileable: Boolean = true,
    val scheduleIndex: Int,
    val id: String = name,
    val firstLayerId: String = "$name first layer",
    val lastLayerId: String = "$name last layer",
) : LayerOrTensor(name) {

    override fun toString(): String {
        return "Fln: $name, tilable: $tileable, $scheduleIndex"
    }
}
