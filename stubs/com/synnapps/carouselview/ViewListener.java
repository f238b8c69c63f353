// Replacement for ViewListener of the CarouselView library (com.synnapps:carouselview), written
// for this project.
package com.synnapps.carouselview;

import android.view.View;

public interface ViewListener {
    View setViewForPosition(int position);
}
