package com.velvetro.cdg;

/**
 * ViewPdfActivity in landscape (the manifest fixes the orientation), for drawings.
 */
public class ViewPdfLandscape extends ViewPdfActivity {
}
