/*
 * Handles the WebView's browser-level requests for the web-app activity: file choosing,
 * geolocation, camera and microphone access, and fullscreen custom views. Each handler stores its
 * pending callback or request on WebAppActivity and asks the system for the matching runtime
 * permission under a request code, so the activity's permission and activity-result handlers can
 * finish it later. At most one pending media request and one pending geolocation prompt are kept;
 * a newer one replaces the older, and a replaced media request is denied first.
 */
package app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.dradatec.appstow.WebAppActivity;

public final class WebAppChromeClient extends WebChromeClient {
        public final WebAppActivity activity;

        public WebAppChromeClient(WebAppActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (callback == null) {
                return false;
            }
            // Runs before the new callback is stored, so it acts on whatever callback was still
            // pending from an earlier chooser.
            activity.finishFileChooser(null);
            activity.fileChooserCallback = callback;
            activity.fileChooserParams = params;
            if (activity.fileChooserParams == null) {
                activity.finishFileChooser(null);
                return true;
            }
            // Camera capture needs the CAMERA permission first; without it the callback stays
            // stored and request code 1002 is used, so the permission result can resume the
            // capture.
            if (WebAppActivity.isCameraCaptureRequest(activity.fileChooserParams)) {
                if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.CAMERA}, 1002);
                    return true;
                }
                activity.launchCameraCapture();
                return true;
            }
            if (activity.fileChooserCallback == null || activity.fileChooserParams == null) {
                return true;
            }
            FileChooserParams fileChooserParams = activity.fileChooserParams;
            // Clearing the capture fields lets the result for request code 1001 be told apart from
            // a camera capture.
            activity.cameraCaptureFile = null;
            activity.cameraCaptureUri = null;
            try {
                Intent intent = fileChooserParams.createIntent();
                // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream,
                // which UploadCopyTask later needs.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(
                        Intent.createChooser(intent, fileChooserParams.getTitle()), 1001);
            } catch (RuntimeException launchFailure) {
                activity.finishFileChooser(null);
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Origins the activity won't serve are refused without retaining the decision; a null
            // origin can't be answered and is just dropped.
            if (callback == null || !activity.canRequestGeolocation(origin)) {
                if (callback != null && origin != null) {
                    try {
                        callback.invoke(origin, false, false);
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
            }
            // Either fine or coarse location is enough; the grant is not retained, so the next
            // request from the origin asks again.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Any earlier pending prompt is cleared before the new origin and callback are stored,
            // keeping at most one pending prompt.
            activity.clearPendingGeolocation(false);
            activity.pendingGeolocationOrigin = origin;
            activity.pendingGeolocationCallback = callback;
            activity.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1005);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (request != null && request.getResources() != null) {
                // A request naming audio capture anywhere among its resources takes this branch;
                // other requests go to the camera-only path below.
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        if (!activity.canRequestAudioCapture(request)) {
                            request.deny();
                            return;
                        }
                        String[] resources = request.getResources();
                        if (resources == null || resources.length == 0) {
                            request.deny();
                            return;
                        }
                        java.util.ArrayList<String> permissions =
                                new java.util.ArrayList<>();
                        // Builds the list of missing OS permissions: RECORD_AUDIO for audio,
                        // CAMERA for video, each added once. Any other resource denies the whole
                        // request. For resources [audio, video] with the microphone granted and
                        // the camera not, the list is [CAMERA].
                        for (String requestedResource : resources) {
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE
                                    .equals(requestedResource)) {
                                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                        != PackageManager.PERMISSION_GRANTED
                                        && !permissions.contains(Manifest.permission.RECORD_AUDIO)) {
                                    permissions.add(Manifest.permission.RECORD_AUDIO);
                                }
                            } else if (
                                    PermissionRequest.RESOURCE_VIDEO_CAPTURE
                                            .equals(requestedResource)) {
                                if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED
                                        && !permissions.contains(Manifest.permission.CAMERA)) {
                                    permissions.add(Manifest.permission.CAMERA);
                                }
                            } else {
                                request.deny();
                                return;
                            }
                        }
                        // Nothing missing: the request is handed to grantMediaRequest, and denied
                        // if that returns false.
                        if (permissions.isEmpty()) {
                            if (!activity.grantMediaRequest(request)) {
                                request.deny();
                            }
                            return;
                        }
                        // An older pending request is denied before being replaced, so the page
                        // that asked first gets an answer; a throw from deny is ignored.
                        PermissionRequest existing = activity.pendingPermissionRequest;
                        activity.pendingPermissionRequest = null;
                        if (existing != null) {
                            try {
                                existing.deny();
                            } catch (RuntimeException ignored) {
                            }
                        }
                        activity.pendingPermissionRequest = request;
                        activity.requestPermissions(
                                permissions.toArray(new String[0]), 1004);
                        return;
                    }
                }
            }
            // Requests without audio capture are only granted as camera capture.
            if (!activity.canRequestVideoCapture(request)) {
                request.deny();
                return;
            }
            if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                // Grants only video capture, whatever other resources the request named.
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                return;
            }
            PermissionRequest existing = activity.pendingPermissionRequest;
            activity.pendingPermissionRequest = null;
            if (existing != null) {
                try {
                    existing.deny();
                } catch (RuntimeException ignored) {
                }
            }
            activity.pendingPermissionRequest = request;
            // Request code 1003 marks a camera-only request, apart from 1004 for the mixed audio
            // branch.
            activity.requestPermissions(
                    new String[]{Manifest.permission.CAMERA}, 1003);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Reference equality clears the pending slot only if the cancelled request is the one
            // still waiting.
            if (activity.pendingPermissionRequest == request) {
                activity.pendingPermissionRequest = null;
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            activity.clearPendingGeolocation(false);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (view == null || callback == null) {
                return;
            }
            // Only one custom view at a time; a new one is rejected.
            if (activity.customView != null) {
                try {
                    callback.onCustomViewHidden();
                } catch (RuntimeException ignored) {
                }
                return;
            }
            View decor = activity.getWindow().getDecorView();
            // The fullscreen view is attached straight to the decor view; without a ViewGroup
            // decor the request is silently ignored.
            if (!(decor instanceof ViewGroup)) {
                return;
            }
            activity.customView = view;
            activity.customViewCallback = callback;
            ((ViewGroup) decor).addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (activity.contentView != null) {
                // INVISIBLE rather than GONE keeps the page's layout size while the custom view
                // covers it.
                activity.contentView.setVisibility(View.INVISIBLE);
            }
            WindowInsetsController controller =
                    activity.getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                // System bars stay hidden but can be shown briefly by a swipe from the screen
                // edge.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            activity.updateNavigationState();
        }

        @Override
        public void onHideCustomView() {
            // Tearing down the custom view is left to the activity, which owns customView and
            // customViewCallback.
            activity.hideCustomView();
        }
    }
