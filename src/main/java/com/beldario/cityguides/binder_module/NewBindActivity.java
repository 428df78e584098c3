package com.beldario.cityguides.binder_module;

/**
 * Region binding as opened from the "apps_relations" menu entry: the same city choice as
 * RegionBindActivity.
 */
public class NewBindActivity extends RegionBindActivity {
}
