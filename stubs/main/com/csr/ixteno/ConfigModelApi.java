package com.csr.ixteno;

/** Stand-in for the CSRmesh config model: a reset light forgets its network and advertises again. */
public class ConfigModelApi {
    public static int resetDevice(int deviceId, long uuidHash64, byte[] dhmKey) {
        MeshService.reset(deviceId, uuidHash64);
        return 0;
    }
}
