// Stand-in for the host platform's TreeView: nodes, focus and node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private String focus;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focus = null;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        this.nodes.addAll(nodes);
    }

    public void focusNode(TreeNode node) {
        focus = node.getId();
    }

    /**
     * Does nothing in this stub, while the platform's tree expands the node with this id on the
     * page.
     */
    public void expand(String nodeId) {
    }

    /** The host clicks a node. */
    public void clickNode(String nodeId) {
        focus = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    @Override
    public String toString() {
        return nodes + " focus " + focus;
    }
}
