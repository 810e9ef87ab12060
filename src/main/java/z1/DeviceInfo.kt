/*
 * Holds the network operator in memory, volatile across threads.
 */
package z1

object DeviceInfo {
    @Volatile
    var networkOperator: String? = null
}
