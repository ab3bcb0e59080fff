/*
 * Checks that metadata commands read from JSON become the right typed items and print back as the
 * same JSON. The roundTrip helper parses with the shared JsonHelper mapper, prints the result
 * through toString, and compares the reprinted tree with the input, keeping only the input's own
 * top-level fields. One test walks nested piecewise pairs, scopes and expressions. The other
 * checks how member items tell an absent factors list from an empty one.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.databind.node.ObjectNode
import kd.bos.olapServer2.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MetadataCommandInfoTest {
    // Reads the command and checks that writing it gives the same JSON; fields left at their defaults aside.
    private fun roundTrip(json: String): MetadataCommandInfo {
        val info = JsonHelper.mapper.readValue(json, MetadataCommandInfo::class.java)
        // toString is expected to print the command as JSON, and its top level must parse as an
        // object so that retain can be called on it.
        val written = JsonHelper.mapper.readTree(info.toString()) as ObjectNode
        val given = JsonHelper.mapper.readTree(json)
        // retain trims the written tree in place to the top-level fields the input names, so extra
        // fields printed with default values are ignored; nested objects are still compared whole.
        assertEquals(given, written.retain(given.fieldNames().asSequence().toList()))
        return info
    }

    @Test
    fun nestedItemsReadBackToTheSameJson() {
        // The second pair has no scope and an emptyExpression.v1 expression, and one factor
        // carries an extra id.
        val info = roundTrip("""{"metadataType":"PiecewiseExpression","action":"create","ownerUniqueName":"Sales.Account.Profit",
            "items":[{"type":"piecewisePair","name":"p1","priority":1,
              "calcExpression":{"type":"aggLambda","name":"","factors":[{"name":"Revenue","operator":"+"},{"name":"Cost","id":"c","operator":"-"}]},
              "scope":{"type":"blackWhiteScope.v1","name":"bw",
                "blacks":[{"type":"sliceScope.v1","name":"s","slices":[{"name":"Year","values":["2023"]}]}],
                "whites":[{"type":"discretePointScope.v1","name":"d","dimensions":["Year"],"points":["2024"]}]}},
             {"type":"piecewisePair","name":"p2","priority":0,"calcExpression":{"type":"emptyExpression.v1","name":""}}]}""")
        val pair = info.items[0] as PiecewisePairMetadataItem
        val scope = pair.scope as BlackWhiteScopeItem
        assertTrue(scope.blacks[0] is SliceScopeItem && scope.whites[0] is DiscretePointScopeItem)
        // The factor's operator text is read into aggOperator, whose code prints back as the same
        // sign.
        assertEquals("-", (pair.calcExpression as AggExpressionMetadataItem).factors[1].aggOperator.code.toString())
        assertTrue((info.items[1] as PiecewisePairMetadataItem).calcExpression is EmptyExpressionMetadataItem)
    }

    @Test
    fun memberItemKeepsMissingFactorsApartFromAnEmptyList() {
        val info = JsonHelper.mapper.readValue("""{"metadataType":"Member","action":"alter","ownerUniqueName":"Sales.Account",
            "items":[{"type":"member","name":"A","properties":{"storageType":"dynamicCalc"}},
                     {"type":"member","name":"B","factors":[]},
                     {"type":"member","name":"C","expression":{"name":"","factors":[{"name":"A","operator":"+"}]}}]}""", MetadataCommandInfo::class.java)
        // A missing factors key leaves factorsResult null, while an empty array gives an empty
        // list; the safe call below turns a null into a failed size check rather than a pass.
        assertNull((info.items[0] as MemberMetadataItem).factorsResult)
        assertEquals(0, (info.items[1] as MemberMetadataItem).factorsResult?.size)
        // An expression without a type is an aggregation.
        assertTrue((info.items[2] as MemberMetadataItem).expression is AggExpressionMetadataItem)
    }
}
