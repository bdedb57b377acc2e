/*
 * Names a transport context by backend name, priority and optional extras; two contexts with equal
 * fields are equal.
 */
package runtime

data class TransportContext(val backendName: String, val priority: Int, val extras: String?)
