/*
 * Wraps one page's dataArray of machines. The list has no setter and stays null if the parsed
 * answer lacks it.
 */
package com.brirolor.global.bean;

import java.util.List;

/**
 * One page of entrance machines.
 */
public class EntranceMachinePage {

    private List<EntranceMachine> dataArray;

    public List<EntranceMachine> getDataArray() {
        return dataArray;
    }

    @Override
    public String toString() {
        return "EntranceMachinePage{dataArray=" + dataArray + '}';
    }
}
