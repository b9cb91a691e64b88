/*
 * Decoration for layers that can report their data format.
 */
package branoBex

import uni.model.model.uni.layer.DataFormat

interface HasDataFormat: Decoration {
    val dataFormat: DataFormat
}
