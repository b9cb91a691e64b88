/*
 * Info message with code IMCF, reporting an out-of-memory failure and a fallback run.
 */
package sdsp.app.logging

import message.InfoMessage

class IMCFMessage : InfoMessage("IMCF","ConvFe failed with insufficient memory, trying to run Tiling Advisor")
