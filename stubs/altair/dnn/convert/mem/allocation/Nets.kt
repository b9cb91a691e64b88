// Stand-in for the outside altair memory library: the scheduled and allocated nets (only named so far).
package altair.dnn.convert.mem.allocation

class NetWithScheduling

class NetWithAllocations
