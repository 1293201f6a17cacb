/*
 * Reads the permissions the manifest requests, as the package manager reports them, and checks a
 * fixed list against them one by one.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * A permission the code asks for at runtime is never granted unless the manifest declares it; the
 * tests grant through Robolectric, so only this catches a missing line.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestPermissionsTest {

    @Test
    public void everyPermissionTheCodeAsksForIsDeclared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions. Arrays.asList would throw if it were null,
        // as with a manifest that has no uses-permission at all.
        List<String> declared = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String[] asked = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE, // SShare, image share
                Manifest.permission.READ_EXTERNAL_STORAGE, // SGalleryActivity
                Manifest.permission.READ_PHONE_STATE, // SAdActivity
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, // MainActivity's notification prompt
        };
        // The permission name is the assertion message, so a failure says which one is missing.
        for (String p : asked) assertTrue(p, declared.contains(p));
    }
}
