package com.csr.ixteno;

/** Stand-in for the CSRmesh group model: sets a light's group slot and acknowledges it. */
public class GroupModelApi {
    public static int setModelGroupId(int deviceId, int modelNo, int groupIndex, int instance, int groupId) {
        MeshService.setGroup(deviceId, modelNo, groupIndex, groupId);
        return 0;
    }
}
