/*
 * Debug message with code FEMD5 that reports the execution model's MD5 hash.
 */
package sdsp.app.logging

import message.DebugMessage

class MD5SumMessage(hash: String) : DebugMessage("FEMD5", "MD5Sum for execution model is $hash")
