/*
 * Message code string FSUC, shared as a top-level constant in the package.
 */
package sdsp.app.logging

const val FSUCCode = "FSUC"
