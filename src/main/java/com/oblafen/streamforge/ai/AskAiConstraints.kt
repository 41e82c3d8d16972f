/*
 * Pulls year and movie/series constraints out of a free-text request and tests candidate picks
 * against them. yearFrom maps phrases such as "this year", "2019 to 2021" or "1980s" to a
 * YearRange, and inferredType settles on movie, series or any. YearRange.matches, typeAllows and
 * catalogYearCompatible then filter picks, and each lets a pick through when its year or type
 * can't be read.
 */
package com.oblafen.streamforge.ai

import java.time.Year
import kotlin.math.abs

object AskAiConstraints {
    private val YEAR = Regex("\\b((?:19|20)\\d{2})\\b")
    private val RANGE = Regex("\\b((?:19|20)\\d{2})\\s*(?:to|-|–|—)\\s*((?:19|20)\\d{2})\\b")
    private val DECADE = Regex("\\b(?:the\\s+)?((?:19|20)\\d)0s\\b")

    data class YearRange(val start: Int, val end: Int) {
        fun matches(yearValue: String?): Boolean {
            // A missing or unparsable year passes, so only picks that state a year are filtered.
            val year = parseYear(yearValue) ?: return true
            return year in start..end
        }
    }

    fun yearFrom(request: String): YearRange? {
        val q = request.lowercase()
        val currentYear = Year.now().value
        // Branch order matters: a range is checked before the decade and single-year cases, whose
        // patterns would also match its years.
        return when {
            "this year" in q -> YearRange(currentYear, currentYear)
            "next year" in q -> YearRange(currentYear + 1, currentYear + 1)
            // "upcoming" without an explicit year means this year and the next
            (Regex("\\bupcoming\\b").containsMatchIn(q) || Regex("\\bcoming soon\\b").containsMatchIn(q)) &&
                YEAR.find(q) == null -> YearRange(currentYear, currentYear + 1)
            RANGE.find(q) != null -> {
                val match = RANGE.find(q)!!
                val a = match.groupValues[1].toInt()
                val b = match.groupValues[2].toInt()
                // Reversed input like "2023-2020" still gives 2020..2023.
                YearRange(minOf(a, b), maxOf(a, b))
            }
            DECADE.find(q) != null -> {
                // "1980s" gives group "198", plus "0" is 1980, so the range is 1980..1989.
                val decade = DECADE.find(q)!!.groupValues[1] + "0"
                val start = decade.toInt()
                YearRange(start, start + 9)
            }
            else -> {
                val years = YEAR.findAll(q).map { it.groupValues[1].toInt() }.toList()
                // Two or more year mentions with no range word give null.
                years.singleOrNull()?.let { YearRange(it, it) }
            }
        }
    }

    fun inferredType(request: String, selectedType: String): String {
        // An explicit selection wins over the request text.
        if (selectedType == "movie" || selectedType == "series") return selectedType
        val q = request.lowercase()
        val wantsMovie = Regex("\\bmovies?\\b").containsMatchIn(q)
        val wantsSeries = Regex("\\b(tv|series|shows?)\\b").containsMatchIn(q)
        return when {
            wantsMovie && !wantsSeries -> "movie"
            wantsSeries && !wantsMovie -> "series"
            else -> "any"
        }
    }

    /**
     * A null pick type, or one that is neither "movie" nor "series", always passes.
     */
    fun typeAllows(inferredType: String, pickType: String?): Boolean =
        inferredType == "any" || pickType?.takeIf { it == "movie" || it == "series" }?.let { it == inferredType } != false

    fun catalogYearCompatible(pickYear: String?, itemYear: String?): Boolean {
        val pick = parseYear(pickYear) ?: return true
        val item = parseYear(itemYear) ?: return true
        // Allows one year of drift: 2019 against 2020 passes, 2018 against 2020 fails.
        return abs(pick - item) <= 1
    }

    /**
     * Takes the first 1900–2099 year in the text, so "2019-2020" parses as 2019.
     */
    fun parseYear(value: String?): Int? =
        YEAR.find(value.orEmpty())?.groupValues?.getOrNull(1)?.toIntOrNull()
}
