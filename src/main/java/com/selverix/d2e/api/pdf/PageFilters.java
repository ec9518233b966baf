/*
 * Decides which pages an overlay applies to, through predicates that take the current page number
 * and the document's page count. Each filter subclass implements isInRange; the filters with no
 * settings are shared through static instances, and the AND, OR and NOT factories wrap filters in
 * combinators that can be nested into compound rules.
 */
package com.selverix.d2e.api.pdf;

public abstract class PageFilters
{
	
	public static abstract class PageNumberFilter
	{
		public abstract boolean isInRange(int thisPage,int totalDocPages);
	}

	/**
	 * Treats page 1 as the first page, so page numbers are taken to start at one; the page count
	 * is ignored.
	 */
	public static class FirstPage extends PageNumberFilter
	{
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			return (thisPage == 1);
		}
	}
	
	public static FirstPage isFirstPage = new FirstPage();
	
	/**
	 * Matches only when the page number equals the total passed in, e.g. page 5 of 5 but not page
	 * 4 of 5.
	 */
	public static class LastPage extends PageNumberFilter
	{
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			return (thisPage == totalDocPages);
		}
	}
	
	public static LastPage isLastPage = new LastPage();

	public static class OddPage extends PageNumberFilter
	{
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			return (thisPage % 2 == 1);
		}
	}
	
	public static OddPage isOddPage = new OddPage();
	
	public static class EvenPage extends PageNumberFilter
	{
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			return (thisPage % 2==0);
		}
	}
	
	public static EvenPage isEvenPage = new EvenPage();
	
	public static class EveryPage extends PageNumberFilter
	{
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			return true;
		}
	}

	public static EveryPage isEveryPage = new EveryPage();
	
	/**
	 * The comparison is strict: isBefore(3) matches pages 1 and 2 but not page 3.
	 */
	public static class PageBefore extends PageNumberFilter
	{
		int m_limit=0;
		public PageBefore(int s)	{m_limit=s;}
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			return (thisPage < m_limit);
		}
	}
	
	public static PageBefore isBefore(int s)
	{
		return new PageBefore(s);
	}
	
	/**
	 * Also strict: isAfter(3) matches page 4 and later.
	 */
	public static class PageAfter extends PageNumberFilter
	{
		int m_limit=0;
		public PageAfter(int s)	{m_limit=s;}
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			return (thisPage > m_limit);
		}
	}
	
	public static PageAfter isAfter(int s)
	{
		return new PageAfter(s);
	}
	
	public static PageNumberFilter AND(PageNumberFilter a, PageNumberFilter b)
	{
		return new PageFilterAndOperation(a,b);
	}

	public static PageNumberFilter OR(PageNumberFilter a,PageNumberFilter b)
	{
		return new PageFilterOrOperation(a,b);
	}

	public static PageNumberFilter NOT(PageNumberFilter a)
	{
		return new PageFilterNotOperation(a);
	}

	public static class PageFilterAndOperation extends PageNumberFilter
	{
		PageNumberFilter m_a=null;
		PageNumberFilter m_b=null;
		
		public PageFilterAndOperation(PageNumberFilter a,PageNumberFilter b)
		{
			m_a=a;
			m_b=b;
		}
		
		/**
		 * Because of &&, m_b is not asked when m_a rejects the page; e.g. AND(isLastPage,
		 * isEvenPage) matches page 6 of 6 but no page of a 5-page document.
		 */
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			return m_a.isInRange(thisPage,totalDocPages) && m_b.isInRange(thisPage,totalDocPages);
		}
	}
	
	public static class PageFilterOrOperation extends PageNumberFilter
	{
		PageNumberFilter m_a=null;
		PageNumberFilter m_b=null;
		
		public PageFilterOrOperation(PageNumberFilter a,PageNumberFilter b)
		{
			m_a=a;
			m_b=b;
		}
		
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			// Because of ||, m_b is asked only when m_a rejects the page.
			return m_a.isInRange(thisPage,totalDocPages) || m_b.isInRange(thisPage,totalDocPages);
		}
	}
	
	public static class PageFilterNotOperation extends PageNumberFilter
	{
		PageNumberFilter m_op=null;
		
		public PageFilterNotOperation(PageNumberFilter a)
		{
			m_op=a;
		}
		
		/**
		 * Inverts the wrapped filter, e.g. NOT(isFirstPage) matches pages 2 and later.
		 */
		public boolean isInRange(int thisPage,int totalDocPages)
		{
			return !m_op.isInRange(thisPage,totalDocPages);
		}
	}
	

}
