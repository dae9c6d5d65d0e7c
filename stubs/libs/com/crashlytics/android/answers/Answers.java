/*
 * Stand-in for Answers (usage analytics), which no registry here serves: it records nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
