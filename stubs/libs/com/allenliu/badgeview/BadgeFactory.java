// Stand-in for allenliu's BadgeView library (com.allenliu.badgeview:library, not served here),
// written from the app's calls: BadgeFactory.create(Context) starts a BadgeView chain.
package com.allenliu.badgeview;

import android.content.Context;

public final class BadgeFactory {

    private BadgeFactory() {
    }

    public static BadgeView create(Context context) {
        return new BadgeView(context);
    }
}
