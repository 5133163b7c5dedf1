package app.ui;

import android.view.View;

public final class InsetsPaddingListener implements k.f_2 {
    @Override
    public final k.M a(View view, k.M windowInsetsCompat) {
        // Padding follows the insets of type mask 135; the insets are returned unchanged, so
        // children still receive them.
        final g.b_2 insets = windowInsetsCompat.a.f(135);
        view.setPadding(insets.a, insets.b, insets.c, insets.d);
        return windowInsetsCompat;
    }
}
