// Stand-in for the maker's API: typed configuration, handed on to bnd's Configurable (no value is encrypted here).
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

public final class MetaConfigurable {

    private MetaConfigurable() {
    }

    public static <T> T createConfigurable(Class<T> type, Dictionary<?, ?> properties, boolean decrypt) {
        return Configurable.createConfigurable(type, properties);
    }
}
