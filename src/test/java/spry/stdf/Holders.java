package spry.stdf;

import spry.model.AbstractDataHolder;
import spry.model.Test;
import spry.model.part.DefaultPartResultHolder;
import spry.model.test.TestHolder;
import spry.model.test.TestList;
import spry.reader.stdf.PRR;

/** The test list and parts the result tables look indices up in, as a data store gives them. */
class Holders extends AbstractDataHolder implements TestHolder {
	final TestList tests = new TestList();
	final DefaultPartResultHolder parts = new DefaultPartResultHolder();

	@Override
	public TestList getTestList() {
		return tests;
	}

	/** Adds a test with its index in the list. */
	<T extends Test> T add(T test) {
		test.setIndex(tests.getTests().size());
		tests.addTest(test);
		return test;
	}

	PRR part(int index, int head, int site) {
		PRR prr = new PRR();
		prr.setIndex(index);
		prr.setPart_id(Integer.toString(index + 1));
		prr.setHead_num((short) head);
		prr.setSite_num((short) site);
		parts.addPartInsertion(prr);
		return prr;
	}
}
