/*
 * Checks that an ExtendableSavedState written to a Parcel and read back through its class-loader
 * creator keeps both its super state bundle and its map of named bundles. A value in each, 42 and
 * true, and the map size of 1 must come back unchanged.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {
    @Test
    public void aParcelRoundTripKeepsTheSuperStateAndTheNamedBundles() {
        Bundle superState = new Bundle();
        superState.putInt("scroll", 42);
        ExtendableSavedState state = new ExtendableSavedState(superState);
        Bundle fab = new Bundle();
        fab.putBoolean("expanded", true);
        state.states.put("fab", fab);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds to the start, since writing leaves the read position at the end of the data.
        parcel.setDataPosition(0);
        // The cast exercises the creator's variant that takes a class loader, passing the test's
        // own loader.
        ExtendableSavedState back = ((Parcelable.ClassLoaderCreator<ExtendableSavedState>) ExtendableSavedState.CREATOR)
                .createFromParcel(parcel, getClass().getClassLoader());

        assertEquals(42, ((Bundle) back.getSuperState()).getInt("scroll"));
        assertEquals(1, back.states.size());
        assertEquals(true, back.states.get("fab").getBoolean("expanded"));
    }
}
