package com.teltavo.analytics;

/**
 * Which return a linker works on: the portfolio's (MANAGED), the benchmark's (BENCHMARK) or the
 * active return, portfolio minus benchmark (ACTIVE).
 */
public enum PortfolioType {
	MANAGED, BENCHMARK, ACTIVE
}
