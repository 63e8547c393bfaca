/*
 * Static helpers that show BaseDialogFragments either inside a layout container with back-stack
 * and breadcrumb handling, or as system dialogs. They keep the nav-bar breadcrumb in step with the
 * back stack by posting NavBarButtonEvent on the app event bus. Fragments are found by tag, and
 * addOrReplaceFragment uses that same tag as the back-stack entry name. This lets popBackStack
 * find the top fragment from its entry and give it the back key first. Several paths call
 * executePendingTransactions so that the back-stack count read afterwards reflects the commit.
 */
package com.aldevex.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.util.Pair;
import android.view.View;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.NavBarButtonEvent;
import com.aldevex.util.Logger;

public class FragmentUtil {
    public static final int PHONE_CONTAINER_ID = R.id.phone_fragment_container;
    public static final int TABLET_CONTAINER_ID = R.id.tablet_fragment_container;

    public static boolean isPhone() {
        return !BaseApplication.isTablet();
    }

    /**
     * add list fragment first... map fragment last
     */
    public static void addMapAndDetail(FragmentManager fm, MraMapFragment mapFragment, PropertyListFragment filterFragment) {
        fm.beginTransaction()
            .add(filterFragment.resolveStyle(), filterFragment, PropertyListFragment.TAG)
            .add(mapFragment.resolveStyle(), mapFragment, MraMapFragment.TAG)
            .commit();

        //hide the filter fragment
        if (isPhone()) {
            // A second transaction, committed after the add, hides the list fragment only on
            // phones. Tablets keep both fragments shown.
            fm.beginTransaction().hide(filterFragment).commit();
        }
    }

    public static void replaceMapAndDetail(FragmentManager fm, MraMapFragment mapFragment, PropertyListFragment filterFragment) {
        fm.beginTransaction()
                .remove(filterFragment)
                .remove(mapFragment)
                .commit();
        // This forces the removals to run now, so the add that follows sees both instances already
        // removed rather than still attached.
        fm.executePendingTransactions();
        addMapAndDetail(fm, mapFragment, filterFragment);
    }

    @SafeVarargs
    public static void showFragment(FragmentManager fm, BaseDialogFragment fragment, Pair<View, String>... sharedElements) {
        int breadCrumbTitleRes = fragment.getTitleResId();

        //pop in container
        if (fragment.resolveDialogStyle() != -9999 && !fragment.isAlertStyle()) {
            addOrReplaceFragment(fm, fragment, fragment.getFragmentTag(), fragment.resolveDialogStyle(), breadCrumbTitleRes,
                    fragment.isCancelableOnOutside(), sharedElements);
        }

        //pop as system dialog
        else {
            showDialog(fm, fragment, breadCrumbTitleRes);
        }
    }

    //always shows as system dialog
    public static void showFragment(FragmentManager fm, BaseDialogFragment fragment) {
        // This overload skips the container check entirely.
        showDialog(fm, fragment, fragment.getTitleResId());
    }

    private static void showDialog(FragmentManager fm, BaseDialogFragment fragment, int breadCrumbResId) {
        //handle any lingering title we might have set
        if (breadCrumbResId!=0) {
            String title = BaseApplication.getAppResources().getString(breadCrumbResId);
            fragment.setTitle2(title);
        }

        //show the alert dialog, don't register in containers
        fragment.setAlertStyle(true);
        fragment.show(fm, fragment.getFragmentTag());
    }

    @SafeVarargs
    private static void addOrReplaceFragment(FragmentManager fm, Fragment fragment, String backStackName, int containerId, int breadCrumbTitleResId, boolean replace, Pair<View, String>... sharedElements) {
        // A container id of -1 makes this a no-op, and no transaction is begun.
        if (containerId!=-1) {
            FragmentTransaction ft = fm.beginTransaction();

            if(replace) {
                // Shared elements are used only when some are given and the device runs API 21 or
                // later. Otherwise the open and close animations apply to both the push and the
                // pop.
                if (sharedElements != null
                        && sharedElements.length > 0
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    for (Pair<View, String> transition : sharedElements) {
                        ft.addSharedElement(transition.first, transition.second);
                    }
                } else {
                    ft.setCustomAnimations(R.anim.fragment_open, R.anim.fragment_close,
                            R.anim.fragment_open, R.anim.fragment_close);
                }

                // The tag serves as both the back-stack name and the fragment tag, which
                // popToFragment and popBackStack rely on to find the entry and its fragment.
                ft.addToBackStack(backStackName).setBreadCrumbTitle(breadCrumbTitleResId).replace(containerId, fragment, backStackName);
                //show the breadcrumb title
                AppEventBus.postEvent(new NavBarButtonEvent(breadCrumbTitleResId));
            }

            //simple add to container
            else {
                // A plain add creates no back-stack entry and posts no breadcrumb, so the back key
                // never pops it.
                ft.add(containerId, fragment, backStackName);
            }

            //add the view
            ft.commit();
            // Running the commit now makes the logged count include this transaction.
            fm.executePendingTransactions();
            Logger.debug("FragmentUtil", "BackStack entry count = "+fm.getBackStackEntryCount());
        }
    }

    public static boolean removeFragmentByTag(FragmentManager fm, String tag) {
        Fragment fragment = findFragment(fm, tag);
        // Returns false when no fragment has the tag. Commit is asynchronous, so true means the
        // removal is scheduled, not done.
        return removeFragment(fm, fragment);
    }

    public static boolean hasFragment(FragmentManager fm, String tag) {
        Fragment fragment = findFragment(fm, tag);
        return (fragment!=null);
    }

    private static boolean removeFragment(FragmentManager fm, Fragment fragment) {
        boolean success = false;

        if (fragment!=null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);

            ft.commit();
            success = true;
        }
        return success;
    }

    /**
     * update nav bar button with fragments breadcrumb title id
     * @param fm
     */
    private static void updateBreadCrumb(FragmentManager fm) {
        // The count is entries minus one, which is what remains after the pop that follows in
        // popBackStack. With 3 entries, count is 2 and the title of the entry at index 1 is
        // posted. With 1 entry, the title is cleared. With 0 entries, count is -1 and nothing is
        // posted.
        int count = fm.getBackStackEntryCount()-1;
        Logger.debug("FragmentUtil", "BackStack entry count = "+count);

        //no more navigation, clear the breadcrumb
        if (count==0) {
            AppEventBus.postEvent(new NavBarButtonEvent(null));
        }

        //another entry exists on our stack (NOTE entry 0 is root)
        else if (count>0) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count-1);
            AppEventBus.postEvent(new NavBarButtonEvent(entry.getBreadCrumbTitleRes()));
        }
    }

    public static void popToFragment(FragmentManager fm, String tag) {
        // Pops the named entry and every entry above it. For example, with entries A, B and C,
        // popping to B leaves only A, and A's title is posted.
        fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.executePendingTransactions();
        int count = fm.getBackStackEntryCount();
        if (count==0) {
            AppEventBus.postEvent(new NavBarButtonEvent(null));
        } else {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count-1);
            AppEventBus.postEvent(new NavBarButtonEvent(entry.getBreadCrumbTitleRes()));
        }
    }

    public static boolean popBackStack(FragmentManager fm) {
        int count = fm.getBackStackEntryCount();

        //is anything on our stack
        if (count>0)
        {
            //let the top fragment handle the back key first if it wants to
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count-1);
            // The BaseDialogFragment check runs first, then BaseFragment. Either one returning
            // true stops here with no pop and no breadcrumb change.
            if (entry!=null) {
                Fragment fragment = findFragment(fm, entry.getName());
                if (fragment!=null) {
                    if (fragment instanceof BaseDialogFragment) {
                        //handled back click, don't nav stack
                        BaseDialogFragment baseDialogFragment = (BaseDialogFragment)fragment;
                        if (baseDialogFragment.onBackKeyPressed()) {
                            return true;
                        }
                    }
                    if (fragment instanceof BaseFragment) {
                        BaseFragment baseFragment = (BaseFragment)fragment;
                        if (baseFragment.handlesBackKey()) {
                            return true;
                        }
                    }
                }
            }
        }

        //update breadcrumb before popping immediate
        updateBreadCrumb(fm);
        // Returns false when the stack was empty and nothing was popped.
        return fm.popBackStackImmediate();
    }

    public static void popAllBackStack(FragmentManager fm) {
        // A null name combined with the inclusive flag pops every entry.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AppEventBus.postEvent(new NavBarButtonEvent(null));
    }

    public static <T extends Fragment> T findFragment(FragmentManager fm, String tag) {
        // The cast to T is unchecked, so a type mismatch surfaces as a ClassCastException at the
        // caller's assignment. A null manager yields null.
        return (fm!=null ? (T)fm.findFragmentByTag(tag) : null);
    }

}
