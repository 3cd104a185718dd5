/*
 * Pages a fixed list of titled fragments for a ViewPager, using one fragment transaction per
 * update. instantiateItem reattaches a fragment already registered under its position's tag or
 * adds the list's fragment under that tag, destroyItem detaches it, and finishUpdate commits
 * everything at once. startUpdate rejects a container without an id, since the tags are built from
 * that id. setPrimaryItem moves menu visibility and the user-visible hint to the selected page.
 */
package app.downloads.ui;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends PagerAdapter {
    public final FragmentManager fragmentManager;

    public FragmentTransaction currentTransaction = null;

    /**
     * The page last made primary, and the one whose menu is visible.
     */
    public Fragment currentFragment = null;

    /**
     * Parallel to fragmentTags: addFragment appends to both, so index i holds page i's fragment
     * and title.
     */
    public final List<Fragment> fragments;

    /**
     * Page titles; the list's size is the page count.
     */
    public final List<String> fragmentTags = new ArrayList();

    public FragmentTabAdapter(FragmentManager manager) {
        this.fragmentManager = manager;
        this.fragments = new ArrayList();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (this.currentTransaction == null)
            this.currentTransaction = this.fragmentManager.beginTransaction();
        // Tags take the form "android:switcher:<container id>:<position>", so container id 100 and
        // position 1 give "android:switcher:100:1".
        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = this.fragmentManager.findFragmentByTag(name);
        // A fragment found by tag, such as one the FragmentManager still holds after a detach, is
        // reattached instead of the list's instance being added again.
        if (fragment != null) {
            this.currentTransaction.attach(fragment);
        } else {
            fragment = this.fragments.get(position);
            this.currentTransaction.add(container.getId(), fragment, name);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.fragmentTags.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // One transaction is opened lazily and reused by later calls until finishUpdate runs it
        // and clears it.
        if (this.currentTransaction == null)
            this.currentTransaction = this.fragmentManager.beginTransaction();
        this.currentTransaction.detach((Fragment)object);
    }

    @Override
    public int getCount() {
        return this.fragmentTags.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment selected = (Fragment) object;
        Fragment fragment = this.currentFragment;
        // Nothing changes when the same page is made primary again.
        if (selected != fragment) {
            if (fragment != null) {
                fragment.setMenuVisibility(false);
                this.currentFragment.setUserVisibleHint(false);
            }
            selected.setMenuVisibility(true);
            selected.setUserVisibleHint(true);
            this.currentFragment = selected;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        FragmentTransaction fragmentTransaction = this.currentTransaction;
        if (fragmentTransaction != null) {
            // Executes the pending transaction right away
            fragmentTransaction.commitNowAllowingStateLoss();
            // Cleared so the next update opens a fresh transaction.
            this.currentTransaction = null;
        }
    }

    /**
     * Incoming state is ignored and saveState() returns null, so this adapter restores nothing.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only once its fragment has created that view.
        return ((Fragment)object).getView() == view;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The container must have an id.
        if (container.getId() != View.NO_ID)
            return;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ViewPager with adapter ");
        stringBuilder.append(this);
        stringBuilder.append(" requires a view id");
        throw new IllegalStateException(stringBuilder.toString());
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public static String makeFragmentName(int viewId, long id) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("android:switcher:");
        stringBuilder.append(viewId);
        stringBuilder.append(":");
        stringBuilder.append(id);
        return stringBuilder.toString();
    }

    /**
     * Call before the pager uses the adapter; the order of calls sets each page's position.
     */
    public void addFragment(Fragment fragment, String item) {
        this.fragments.add(fragment);
        this.fragmentTags.add(item);
    }
}
