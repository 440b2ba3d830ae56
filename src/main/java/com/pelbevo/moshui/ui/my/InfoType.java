/*
 * Selects which suggestion list ChangeInfoFragment searches: examinations or schools.
 */
package com.pelbevo.moshui.ui.my;

import java.io.Serializable;

public enum InfoType implements Serializable {
    EXAM, SCHOOL
}
