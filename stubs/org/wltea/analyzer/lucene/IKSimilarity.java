/*
 * Stand-in for the IK Analyzer's similarity, which no registry serves for Lucene 3.x.
 * It scores as Lucene's DefaultSimilarity does.
 */
package org.wltea.analyzer.lucene;

import org.apache.lucene.search.DefaultSimilarity;

public class IKSimilarity extends DefaultSimilarity {
}
