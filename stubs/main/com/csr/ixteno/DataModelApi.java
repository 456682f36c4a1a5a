package com.csr.ixteno;

/** Stand-in for the CSRmesh data model: a frame reaches the lights that hear its destination. */
public class DataModelApi {
    public static int sendData(int destinationId, byte[] data, boolean acknowledged) {
        MeshService.deliver(destinationId, data);
        return 0;
    }
}
