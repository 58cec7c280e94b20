// Stand-in for the vendor's InquiryUtil: select items that fill form fields from the same-named inquiry fields.
package kd.scm.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;

public class InquiryUtil {
    private static final String INQUIRY = "quo_inquiry";

    /**
     * For each target field "stem + suffix" whose stem (or extMap's source name for it) is a field of
     * the source properties (the inquiry head or one of its entries) and not blacklisted, adds
     * "path stem" to the selects, the path prefixed with the entry key for entry fields. A stem
     * already selected under that alias keeps its first source.
     */
    public static void wrapSelectsByEntryPro(DataEntityPropertyCollection targetProps, Set<String> selects,
            Map<String, String> extMap, Map<String, Character> blackList, DataEntityPropertyCollection sourceProps, String suffix) {
        String prefix = entryPrefix(sourceProps);
        for (IDataEntityProperty target : targetProps) {
            String name = target.getName();
            if (target instanceof EntryProp || !name.endsWith(suffix)) {
                continue;
            }
            String stem = name.substring(0, name.length() - suffix.length());
            String srcName = extMap != null && extMap.containsKey(stem) ? extMap.get(stem) : stem;
            IDataEntityProperty source = sourceProps.get(srcName);
            if (stem.isEmpty() || blackList != null && blackList.containsKey(stem) || source == null
                    || source instanceof EntryProp || source instanceof AttachmentProp || hasAlias(selects, stem)) {
                continue;
            }
            selects.add(prefix + srcName + " " + stem);
        }
    }

    // "entrykey." when the properties are those of an inquiry entry, "" for its head.
    private static String entryPrefix(DataEntityPropertyCollection props) {
        MainEntityType inquiry = EntityMetadataCache.getDataEntityType(INQUIRY);
        for (Map.Entry<String, EntityType> e : inquiry.getAllEntities().entrySet()) {
            if (e.getValue() != inquiry && e.getValue().getProperties() == props) {
                return e.getKey() + ".";
            }
        }
        return "";
    }

    private static boolean hasAlias(Set<String> selects, String alias) {
        for (String s : selects) {
            if (s.equals(alias) || s.endsWith(" " + alias)) {
                return true;
            }
        }
        return false;
    }
}
