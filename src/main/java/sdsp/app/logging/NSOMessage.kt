/*
 * Error message with code -1 and tag NSO, reporting a value that matches none of a category's
 * options.
 */
package sdsp.app.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

/**
 * A null optionsAsString makes cat alone the text; otherwise cat, the options and selected are
 * formatted in, and a null selected prints as null.
 */
class NSOMessage(cat : String, selected : String?, optionsAsString : String?) : ErrorMessage(
    ErrorCode.of(-1, "NSO"),
    if(optionsAsString==null)
      cat
    else                     
    "No such $cat option: $optionsAsString are available. $selected is given"       
    
)
