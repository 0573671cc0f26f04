/*
 * Empty fragment with no members or behaviour of its own.
 */
package tw.mivetra.xgallery;

import android.support.v4.app.Fragment;

public class GalleryShareFrag extends Fragment {
}
