package com.garnoza.ydzikao;

public class CONSTANTS {

    /** Request code of QuestionPaperSettingActivity (0, 1 and 100 are taken by other screens). */
    public static final int REQUEST_EXAMSETTTING = 300;

}
