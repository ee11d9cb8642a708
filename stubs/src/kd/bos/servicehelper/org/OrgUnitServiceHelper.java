/* Stand-in of the host platform API (kd.bos). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.H2;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;

/** The org tree of the stand-in: bos_org.parent (0 or null at the top); the view type is not modelled. */
public class OrgUnitServiceHelper {
    private static Map<Long, Long> parents() {
        Map<Long, Long> map = new LinkedHashMap<>();
        for (Object[] row : H2.rows("select id, parent from bos_org order by id", List.of())) {
            map.put(toLong(row[0]), row[1] == null ? 0L : toLong(row[1]));
        }
        return map;
    }

    private static List<Long> children(Map<Long, Long> parents, long orgId) {
        List<Long> list = new ArrayList<>();
        parents.forEach((id, parent) -> {
            if (parent == orgId && id != orgId) {
                list.add(id);
            }
        });
        return list;
    }

    private static void descendants(Map<Long, Long> parents, long orgId, Set<Long> out) {
        for (Long child : children(parents, orgId)) {
            if (out.add(child)) {
                descendants(parents, child, out);
            }
        }
    }

    /** The orgs below the given ones (each org then its descendants), with the orgs themselves if includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = parents();
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (includeSelf) {
                result.add(orgId);
            }
            descendants(parents, orgId, result);
        }
        if (!includeSelf) {
            result.removeAll(orgIds);
        }
        return new ArrayList<>(result);
    }

    /** The orgs above the given one, the nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = parents();
        List<Long> result = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !result.contains(parent) && parent != orgId) {
            result.add(parent);
            parent = parents.get(parent);
        }
        return result;
    }

    /** Every descendant of the org as a node with its parent id and its children linked. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, Long> parents = parents();
        Set<Long> ids = new LinkedHashSet<>();
        descendants(parents, param.getId(), ids);
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        for (Long id : ids) {
            TreeNode node = new TreeNode(String.valueOf(parents.get(id)), String.valueOf(id));
            node.setChildren(new ArrayList<>());
            nodes.put(id, node);
        }
        for (Map.Entry<Long, TreeNode> e : nodes.entrySet()) {
            TreeNode parent = nodes.get(parents.get(e.getKey()));
            if (parent != null) {
                parent.getChildren().add(e.getValue());
            }
        }
        return new ArrayList<>(nodes.values());
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
