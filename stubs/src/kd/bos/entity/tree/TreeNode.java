/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private List<TreeNode> children;
    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id) {
        this.parentid = parentid;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
