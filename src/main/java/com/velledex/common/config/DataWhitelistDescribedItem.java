/*
 * A name and description pair used as a whitelist entry, with equality and hashing over both
 * fields and a validate that rejects either field when it is null.
 */
package com.velledex.common.config;

import app.core.lang.builder.EqualsBuilder;
import app.core.lang.builder.HashCodeBuilder;

public class DataWhitelistDescribedItem implements MoboConfigBase {
    private String description;
    private String name;

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DataWhitelistDescribedItem)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        final DataWhitelistDescribedItem rhs = (DataWhitelistDescribedItem) obj;
        final EqualsBuilder eb = new EqualsBuilder();
        // Both fields take part, so two entries with the same name but different descriptions are
        // unequal.
        eb.appendEquals(this.name, rhs.name);
        eb.appendEquals(this.description, rhs.description);

        return eb.isEquals;
    }

    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hcb = new HashCodeBuilder(17, 31);
        hcb.appendObject(this.name);
        hcb.appendObject(this.description);
        return hcb.total;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Only null is rejected; empty strings pass.
        if (this.name == null) {
            throw new IllegalArgumentException("Name must be specified");
        }

        if (this.description == null) {
            throw new IllegalArgumentException("Description must be specified");
        }
    }
}
