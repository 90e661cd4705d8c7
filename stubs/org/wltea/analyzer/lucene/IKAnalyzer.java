/*
 * Stand-in for the IK Analyzer's Lucene analyzer, which no registry serves for Lucene 3.x.
 * It hands the segmentation of Chinese and English text on to lucene-smartcn.
 */
package org.wltea.analyzer.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.util.Version;

public final class IKAnalyzer extends Analyzer {

	private final Analyzer delegate = new SmartChineseAnalyzer(Version.LUCENE_35);

	public IKAnalyzer() {
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		return delegate.tokenStream(fieldName, reader);
	}
}
