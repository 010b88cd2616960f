package stubs.android;

import android.app.SearchManager;
import android.app.SearchableInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only stand-in for the device's SearchManager under Robolectric (registered in
 * robolectric.properties). Robolectric's answers null for the global search providers, where a
 * device answers a list; this answers an empty list, as a device with none does. Searchable info
 * stays Robolectric's (none).
 */
@Implements(SearchManager.class)
public class DeviceSearchManager extends ShadowSearchManager {

    @Implementation
    protected List<SearchableInfo> getSearchablesInGlobalSearch() {
        return new ArrayList<SearchableInfo>();
    }
}
