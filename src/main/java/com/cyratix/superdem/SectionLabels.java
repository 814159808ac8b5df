package com.cyratix.superdem;

/**
 * Section index shared by the list adapters (SectionIndexer.getSections). Their fast scroll
 * splits a list into 100 equal parts, so section i, from 0 to 100, is i percent of the list and
 * is labelled "i%".
 */
final class SectionLabels {
    static final String[] sections = new String[101];

    static {
        for (int i = 0; i < sections.length; i++) {
            sections[i] = i + "%";
        }
    }
}
