// Stand-in for the host platform's TreeNode: one node of a tree view.
package kd.bos.entity.tree;

public class TreeNode {
    private final String parentId;
    private final String id;
    private final String text;

    public TreeNode(String parentId, String id, String text) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return (parentId == null || parentId.isEmpty() ? "" : parentId + "/") + id + " " + text;
    }
}
