/* Stand-in of the host platform API (kd.bos). */
package kd.bos.org.model;

public class OrgTreeParam {
    private String orgViewType;
    private long id;
    private OrgTreeBuildType treeBuildType;

    public void setOrgViewType(String orgViewType) {
        this.orgViewType = orgViewType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
