/*
 * Pairs a standard position id with an organization id so that the pair can serve as a map key, as
 * ValidStdPosAndOrgAndDateResult uses it.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.util.Objects;

/**
 * 标准岗位与组织的组合（用作 Map 的键）
 */
public class StdPosAndOrg {

    private Long stdPos;

    private Long org;

    public Long getStdPos() {
        return stdPos;
    }

    public void setStdPos(Long stdPos) {
        this.stdPos = stdPos;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StdPosAndOrg)) {
            return false;
        }
        StdPosAndOrg that = (StdPosAndOrg) o;
        return Objects.equals(stdPos, that.stdPos) && Objects.equals(org, that.org);
    }

    @Override
    public int hashCode() {
        // Hashing and equality read the same two fields, and null ids match null ones; do not
        // change a pair through its setters while it is a key in a hash map, or lookups will miss
        // it.
        return Objects.hash(stdPos, org);
    }
}
