package de.dradatec.appstow;

import support.ResourceHelper;

public final class AppStowFileProvider extends ResourceHelper {
}
