package com.quaredex.imanager.view;

/**
 * 뷰 모드
 */
public enum ViewMode {
    /**
     * Declaration order sets ordinal() and values(); reordering changes both.
     */
    View,
    Open,
    /** 팝업 뷰 */
    Popup,
}
