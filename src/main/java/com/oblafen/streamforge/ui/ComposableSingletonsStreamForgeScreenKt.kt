/*
 * Holds 211 prebuilt composable lambda wrappers as fields of one object, so each caller reads a
 * shared instance instead of building a new wrapper on every composition. Each field calls
 * composableLambdaInstance with an Int key, false for the tracked flag, and the INSTANCE member of
 * one named class as the body. It then casts the result to the function shape its call site
 * expects. Four shapes appear: Function3 with a RowScope, LazyItemScope or ColumnScope receiver,
 * and the receiver-less Function2. No field reads another, so declaration order matters only for
 * the order in which the object builds them.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared singleton instances of the screen's composable lambdas, keyed by their compose group hash.
internal object `ComposableSingletons$StreamForgeScreenKt` {
    /**
     * composableLambdaInstance takes the group key first, then the tracked flag, then the body,
     * and returns a composable lambda wrapper. The cast to Function3 fixes the call shape: a
     * RowScope receiver, then the Composer, then an Int of change flags that the runtime passes on
     * each call. On the JVM only the Function3 interface survives erasure, so this cast checks
     * arity alone. A wrong receiver type would not fail here; it would fail only when the lambda
     * is invoked. Keep the type arguments in step with the body class when editing.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1320560158, false, `ComposableSingletons$StreamForgeScreenKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Function2<Composer, Int, Unit> is the shape of a composable lambda with no scope receiver,
     * so this field fits any parameter typed as a plain composable with no receiver. The wrapper
     * is built once when the object initializes and is then shared by every reader. Because the
     * field is a val, every read over the life of the process returns the same object. An equality
     * check against an earlier read therefore succeeds.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(1665659814, false, `ComposableSingletons$StreamForgeScreenKt$112`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The field index and the body class suffix do not line up. Here lambda_3 takes the class
     * ending in `$135`, and lambda_2 above takes `$112`. Look up the exact class named on a line
     * before changing or moving that field; do not infer it from the field's number.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1599209055, false, `ComposableSingletons$StreamForgeScreenKt$135`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * From lambda_4 (`$146`) through lambda_9 (`$201`), the suffix rises by 11 per field: 146,
     * 157, 168, 179, 190, 201. This is a plain description of the lines as written. It is not a
     * rule the code enforces.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2124207848, false, `ComposableSingletons$StreamForgeScreenKt$146`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A LazyItemScope receiver matches content written as a composable extension on LazyItemScope,
     * which is the shape lazy list item content takes. Invoking it needs a LazyItemScope value
     * first, then the Composer and the change flags.
     */
    internal val lambda_5: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(523315567, false, `ComposableSingletons$StreamForgeScreenKt$157`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * The trailing Int in every shape here carries the caller's change flags for the lambda's
     * parameters. The runtime fills it in; hand-written calls through invoke would have to supply
     * it too. It is not a user value.
     */
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-1641842296, false, `ComposableSingletons$StreamForgeScreenKt$168`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Every field in the object passes false as the second argument. None of these wrappers is
     * created in tracked mode, so none of them is set up to record and invalidate the scopes that
     * call it when its body is replaced.
     */
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(899306789, false, `ComposableSingletons$StreamForgeScreenKt$179`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Keys may be negative or positive, as with -1641842296 on lambda_6 and 1986819210 here. The
     * sign has no special meaning to composableLambdaInstance, which takes any Int. What matters
     * is that the value stays the same for the same body. If a key is changed, the runtime treats
     * the body as a different group, and state remembered inside the old group is not carried
     * over.
     */
    internal val lambda_8: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1986819210, false, `ComposableSingletons$StreamForgeScreenKt$190`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_9 is the last field in the run whose suffixes climb by 11. The next field, lambda_10,
     * drops to `$2`, so a jump in the suffix here does not signal a gap or an error.
     */
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(656979373, false, `ComposableSingletons$StreamForgeScreenKt$201`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_10 through lambda_19 use the suffixes 2, 13, 24, 35, 46, 57, 68, 79, 90 and 101,
     * again a step of 11 per field. lambda_10 takes a LazyItemScope receiver while its neighbours
     * take RowScope or none, so receiver type does not follow position either.
     */
    internal val lambda_10: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-2045698623, false, `ComposableSingletons$StreamForgeScreenKt$2`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_11 owns `$13`. Later, lambda_110 skips straight from `$12` (lambda_109) to `$14`,
     * because this field already holds `$13`.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(1070512492, false, `ComposableSingletons$StreamForgeScreenKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(1516049803, false, `ComposableSingletons$StreamForgeScreenKt$24`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(188256412, false, `ComposableSingletons$StreamForgeScreenKt$35`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(623216168, false, `ComposableSingletons$StreamForgeScreenKt$46`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_15 takes the Function2 shape and `$57`, which is why lambda_50 further down jumps
     * from `$156` to `$158`.
     */
    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-1734426770, false, `ComposableSingletons$StreamForgeScreenKt$57`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1443112467, false, `ComposableSingletons$StreamForgeScreenKt$68`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1204037278, false, `ComposableSingletons$StreamForgeScreenKt$79`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1194848588, false, `ComposableSingletons$StreamForgeScreenKt$90`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_19 closes the step-of-11 run at `$101`. lambda_20 picks up at `$113`, and lambda_22
     * through lambda_28 then count up one at a time from `$127` to `$133`.
     */
    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(887536337, false, `ComposableSingletons$StreamForgeScreenKt$101`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_20 through lambda_22 are RowScope lambdas, and lambda_23 through lambda_28 that
     * follow are all the receiver-less Function2 shape. Mixing up the two in a cast compiles but
     * fails when the value is later invoked with the wrong argument count.
     */
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1986971753, false, `ComposableSingletons$StreamForgeScreenKt$113`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1578324640, false, `ComposableSingletons$StreamForgeScreenKt$124`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(513204897, false, `ComposableSingletons$StreamForgeScreenKt$127`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(-1337781760, false, `ComposableSingletons$StreamForgeScreenKt$128`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(-1099030359, false, `ComposableSingletons$StreamForgeScreenKt$129`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(-686124152, false, `ComposableSingletons$StreamForgeScreenKt$130`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(-273217945, false, `ComposableSingletons$StreamForgeScreenKt$131`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(-1438671281, false, `ComposableSingletons$StreamForgeScreenKt$132`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(1783422392, false, `ComposableSingletons$StreamForgeScreenKt$133`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_29 takes `$134` and lambda_30 takes `$136`, skipping `$135`, which lambda_3 holds.
     * From here to lambda_99, the suffix rises by one per field, except where an earlier field
     * already owns the next number.
     */
    internal val lambda_29: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-262810894, false, `ComposableSingletons$StreamForgeScreenKt$134`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_30 and lambda_32 are LazyItemScope lambdas, with the receiver-less lambda_31 between
     * them. A caller building lazy items needs the LazyItemScope fields, not the plain Function2
     * ones.
     */
    internal val lambda_30: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(211103092, false, `ComposableSingletons$StreamForgeScreenKt$136`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(-406580181, false, `ComposableSingletons$StreamForgeScreenKt$137`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_32: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(685017078, false, `ComposableSingletons$StreamForgeScreenKt$138`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(2011639194, false, `ComposableSingletons$StreamForgeScreenKt$139`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(1664515869, false, `ComposableSingletons$StreamForgeScreenKt$140`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1017038977, false, `ComposableSingletons$StreamForgeScreenKt$141`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(-73237238, false, `ComposableSingletons$StreamForgeScreenKt$142`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(-117826619, false, `ComposableSingletons$StreamForgeScreenKt$143`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(1519013052, false, `ComposableSingletons$StreamForgeScreenKt$144`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_39 ends at `$145`. lambda_40 resumes at `$147` because `$146` belongs to lambda_4.
     * The same skip happens after lambda_49 (`$156`, with `$157` at lambda_5), after lambda_59
     * (`$167`, with `$168` at lambda_6) and after lambda_69 (`$178`, with `$179` at lambda_7).
     */
    internal val lambda_39: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1577217241, false, `ComposableSingletons$StreamForgeScreenKt$145`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(-457001968, false, `ComposableSingletons$StreamForgeScreenKt$147`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1559472881, false, `ComposableSingletons$StreamForgeScreenKt$148`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(1347618427, false, `ComposableSingletons$StreamForgeScreenKt$149`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(-1355172463, false, `ComposableSingletons$StreamForgeScreenKt$150`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_44: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1758793655, false, `ComposableSingletons$StreamForgeScreenKt$151`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(-553929076, false, `ComposableSingletons$StreamForgeScreenKt$152`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(-467651837, false, `ComposableSingletons$StreamForgeScreenKt$153`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2071870417, false, `ComposableSingletons$StreamForgeScreenKt$154`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(-1740274842, false, `ComposableSingletons$StreamForgeScreenKt$155`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Three LazyItemScope lambdas in a row begin here: lambda_49, lambda_50 and lambda_51.
     * lambda_50 takes `$158` because lambda_5 owns `$157`.
     */
    internal val lambda_49: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1832017878, false, `ComposableSingletons$StreamForgeScreenKt$156`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_50: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1903504994, false, `ComposableSingletons$StreamForgeScreenKt$158`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_51: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-624017667, false, `ComposableSingletons$StreamForgeScreenKt$159`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_52: Function2<Composer, Int, Unit> = composableLambdaInstance(-438228734, false, `ComposableSingletons$StreamForgeScreenKt$160`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(1304176131, false, `ComposableSingletons$StreamForgeScreenKt$161`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(884242941, false, `ComposableSingletons$StreamForgeScreenKt$162`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_55 through lambda_58 are four consecutive LazyItemScope fields with suffixes `$163`
     * to `$166`. Each is a separate wrapper with its own key, so two of them never compare equal
     * to each other even if their bodies draw the same thing.
     */
    internal val lambda_55: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(651910043, false, `ComposableSingletons$StreamForgeScreenKt$163`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_56: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1498113624, false, `ComposableSingletons$StreamForgeScreenKt$164`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_57: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1845294757, false, `ComposableSingletons$StreamForgeScreenKt$165`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_58: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1170185212, false, `ComposableSingletons$StreamForgeScreenKt$166`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_59 is a receiver-less Function2 that takes `$167`. The next field, lambda_60, takes
     * `$169` because lambda_6 already holds `$168`.
     */
    internal val lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(969612378, false, `ComposableSingletons$StreamForgeScreenKt$167`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_60: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(682354532, false, `ComposableSingletons$StreamForgeScreenKt$169`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_61: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(2011133248, false, `ComposableSingletons$StreamForgeScreenKt$170`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_62: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1140556756, false, `ComposableSingletons$StreamForgeScreenKt$171`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1287511236, false, `ComposableSingletons$StreamForgeScreenKt$172`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_64: Function2<Composer, Int, Unit> = composableLambdaInstance(-2057494466, false, `ComposableSingletons$StreamForgeScreenKt$173`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_65: Function2<Composer, Int, Unit> = composableLambdaInstance(-1706188026, false, `ComposableSingletons$StreamForgeScreenKt$174`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(-933146075, false, `ComposableSingletons$StreamForgeScreenKt$175`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1457126204, false, `ComposableSingletons$StreamForgeScreenKt$176`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_68: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-187586611, false, `ComposableSingletons$StreamForgeScreenKt$177`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_69 holds `$178`, and lambda_70 continues at `$180`, stepping over `$179`, which
     * lambda_7 owns.
     */
    internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(61721768, false, `ComposableSingletons$StreamForgeScreenKt$178`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(1232930439, false, `ComposableSingletons$StreamForgeScreenKt$180`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(510532597, false, `ComposableSingletons$StreamForgeScreenKt$181`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_72: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(78972322, false, `ComposableSingletons$StreamForgeScreenKt$182`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_73: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1341973117, false, `ComposableSingletons$StreamForgeScreenKt$183`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-774698620, false, `ComposableSingletons$StreamForgeScreenKt$184`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(-1285068238, false, `ComposableSingletons$StreamForgeScreenKt$185`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_76: Function2<Composer, Int, Unit> = composableLambdaInstance(279145371, false, `ComposableSingletons$StreamForgeScreenKt$186`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(-1594068166, false, `ComposableSingletons$StreamForgeScreenKt$187`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_78: Function2<Composer, Int, Unit> = composableLambdaInstance(-1669510865, false, `ComposableSingletons$StreamForgeScreenKt$188`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_79 holds `$189`, and lambda_80 continues at `$191`, stepping over `$190`, which
     * lambda_8 owns.
     */
    internal val lambda_79: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1440966974, false, `ComposableSingletons$StreamForgeScreenKt$189`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1056102217, false, `ComposableSingletons$StreamForgeScreenKt$191`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1876114203, false, `ComposableSingletons$StreamForgeScreenKt$192`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_82: Function2<Composer, Int, Unit> = composableLambdaInstance(-1450331399, false, `ComposableSingletons$StreamForgeScreenKt$193`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1009719696, false, `ComposableSingletons$StreamForgeScreenKt$194`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_84: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(791318751, false, `ComposableSingletons$StreamForgeScreenKt$195`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(-495230300, false, `ComposableSingletons$StreamForgeScreenKt$196`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(-399020877, false, `ComposableSingletons$StreamForgeScreenKt$197`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(-2138920573, false, `ComposableSingletons$StreamForgeScreenKt$198`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(1752231530, false, `ComposableSingletons$StreamForgeScreenKt$199`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_89 holds `$200`, and lambda_90 continues at `$202`, stepping over `$201`, which
     * lambda_9 owns. lambda_99 then reaches `$211`, the highest suffix used in the object.
     */
    internal val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-533566853, false, `ComposableSingletons$StreamForgeScreenKt$200`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-384093660, false, `ComposableSingletons$StreamForgeScreenKt$202`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-201589822, false, `ComposableSingletons$StreamForgeScreenKt$203`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2024633754, false, `ComposableSingletons$StreamForgeScreenKt$204`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(-1936251951, false, `ComposableSingletons$StreamForgeScreenKt$205`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1861773326, false, `ComposableSingletons$StreamForgeScreenKt$206`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_95: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1153903033, false, `ComposableSingletons$StreamForgeScreenKt$207`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_96: Function2<Composer, Int, Unit> = composableLambdaInstance(-1595868028, false, `ComposableSingletons$StreamForgeScreenKt$208`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(408656229, false, `ComposableSingletons$StreamForgeScreenKt$209`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_98: Function2<Composer, Int, Unit> = composableLambdaInstance(1185357780, false, `ComposableSingletons$StreamForgeScreenKt$210`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_99: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1550071438, false, `ComposableSingletons$StreamForgeScreenKt$211`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * After lambda_99 at `$211`, lambda_100 restarts at `$3`. lambda_100 through lambda_109 map to
     * `$3` through `$12` in order, for example lambda_105 to `$8` and lambda_109 to `$12`.
     */
    internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(-1948751606, false, `ComposableSingletons$StreamForgeScreenKt$3`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_101 takes a RowScope receiver. Its neighbours lambda_100 and lambda_102 take none, so
     * the Function3 or Function2 choice has to be read per line.
     */
    internal val lambda_101: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(268910473, false, `ComposableSingletons$StreamForgeScreenKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_102: Function2<Composer, Int, Unit> = composableLambdaInstance(-464167666, false, `ComposableSingletons$StreamForgeScreenKt$5`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_103: Function2<Composer, Int, Unit> = composableLambdaInstance(1101208707, false, `ComposableSingletons$StreamForgeScreenKt$6`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_104: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1021659815, false, `ComposableSingletons$StreamForgeScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_105: Function2<Composer, Int, Unit> = composableLambdaInstance(-443547722, false, `ComposableSingletons$StreamForgeScreenKt$8`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_106 is the first LazyItemScope field in the run that starts at `$3`. Its body class
     * is `$9`.
     */
    internal val lambda_106: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1686858825, false, `ComposableSingletons$StreamForgeScreenKt$9`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_107: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1025954039, false, `ComposableSingletons$StreamForgeScreenKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_108: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1029763172, false, `ComposableSingletons$StreamForgeScreenKt$11`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_109 ends the unbroken `$3` to `$12` run. The following field must step over `$13`,
     * which lambda_11 owns.
     */
    internal val lambda_109: Function2<Composer, Int, Unit> = composableLambdaInstance(211534237, false, `ComposableSingletons$StreamForgeScreenKt$12`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_110 takes `$14`. From here on, the suffix climbs by one except where a field in
     * lambda_10 through lambda_19 already owns the value. For example, lambda_119 at `$23` is
     * followed by lambda_120 at `$25`, because lambda_12 holds `$24`.
     */
    internal val lambda_110: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1923431207, false, `ComposableSingletons$StreamForgeScreenKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_111: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1432069550, false, `ComposableSingletons$StreamForgeScreenKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_112: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1162333168, false, `ComposableSingletons$StreamForgeScreenKt$16`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_113: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(138380160, false, `ComposableSingletons$StreamForgeScreenKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_114: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1085547103, false, `ComposableSingletons$StreamForgeScreenKt$18`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_115: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2032714046, false, `ComposableSingletons$StreamForgeScreenKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_116: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1417101297, false, `ComposableSingletons$StreamForgeScreenKt$20`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_117: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1869636281, false, `ComposableSingletons$StreamForgeScreenKt$21`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_118: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1609283785, false, `ComposableSingletons$StreamForgeScreenKt$22`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_119: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-955439181, false, `ComposableSingletons$StreamForgeScreenKt$23`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_120 through lambda_121 and lambda_124 through lambda_132 are long stretches of
     * LazyItemScope fields. They are interrupted only by the two Function2 fields lambda_122 and
     * lambda_123.
     */
    internal val lambda_120: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-2099121797, false, `ComposableSingletons$StreamForgeScreenKt$25`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_121: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1626782151, false, `ComposableSingletons$StreamForgeScreenKt$26`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_122: Function2<Composer, Int, Unit> = composableLambdaInstance(1793806656, false, `ComposableSingletons$StreamForgeScreenKt$27`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_123: Function2<Composer, Int, Unit> = composableLambdaInstance(-1270305879, false, `ComposableSingletons$StreamForgeScreenKt$28`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_124: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1154442505, false, `ComposableSingletons$StreamForgeScreenKt$29`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_125: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-918272682, false, `ComposableSingletons$StreamForgeScreenKt$30`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_126: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(638508698, false, `ComposableSingletons$StreamForgeScreenKt$31`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_127: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1712867854, false, `ComposableSingletons$StreamForgeScreenKt$32`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_128: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(2129564458, false, `ComposableSingletons$StreamForgeScreenKt$33`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_129 takes `$34` and lambda_130 takes `$36`, stepping over `$35`, which lambda_13
     * owns.
     */
    internal val lambda_129: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1029820322, false, `ComposableSingletons$StreamForgeScreenKt$34`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_130: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-58691767, false, `ComposableSingletons$StreamForgeScreenKt$36`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_131: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(849970406, false, `ComposableSingletons$StreamForgeScreenKt$37`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_132: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(239954705, false, `ComposableSingletons$StreamForgeScreenKt$38`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_133: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2021140670, false, `ComposableSingletons$StreamForgeScreenKt$39`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_134: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1977821312, false, `ComposableSingletons$StreamForgeScreenKt$40`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_135: Function2<Composer, Int, Unit> = composableLambdaInstance(-1980562886, false, `ComposableSingletons$StreamForgeScreenKt$41`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_136: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1434569857, false, `ComposableSingletons$StreamForgeScreenKt$42`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_137: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1334781703, false, `ComposableSingletons$StreamForgeScreenKt$43`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_138: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1831481890, false, `ComposableSingletons$StreamForgeScreenKt$44`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_139 takes `$45` and the next field takes `$47`, stepping over `$46`, which lambda_14
     * owns.
     */
    internal val lambda_139: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1389845160, false, `ComposableSingletons$StreamForgeScreenKt$45`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_140 is the only field with a ColumnScope receiver. Invoking it needs a ColumnScope
     * value first, then the Composer and the change flags. No other field here can stand in where
     * that shape is expected.
     */
    internal val lambda_140: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-187355462, false, `ComposableSingletons$StreamForgeScreenKt$47`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_141: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1135344840, false, `ComposableSingletons$StreamForgeScreenKt$48`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_142: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1381101309, false, `ComposableSingletons$StreamForgeScreenKt$49`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_143: Function2<Composer, Int, Unit> = composableLambdaInstance(-641253668, false, `ComposableSingletons$StreamForgeScreenKt$50`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_144: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-593344984, false, `ComposableSingletons$StreamForgeScreenKt$51`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_145: Function2<Composer, Int, Unit> = composableLambdaInstance(1238019537, false, `ComposableSingletons$StreamForgeScreenKt$52`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_146: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1335295552, false, `ComposableSingletons$StreamForgeScreenKt$53`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_147: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(115919825, false, `ComposableSingletons$StreamForgeScreenKt$54`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_148: Function2<Composer, Int, Unit> = composableLambdaInstance(-1629946964, false, `ComposableSingletons$StreamForgeScreenKt$55`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_149 takes `$56` and lambda_150 takes `$58`, stepping over `$57`, which lambda_15
     * owns.
     */
    internal val lambda_149: Function2<Composer, Int, Unit> = composableLambdaInstance(1007912075, false, `ComposableSingletons$StreamForgeScreenKt$56`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_150: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1200604870, false, `ComposableSingletons$StreamForgeScreenKt$58`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_151: Function2<Composer, Int, Unit> = composableLambdaInstance(1502754423, false, `ComposableSingletons$StreamForgeScreenKt$59`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_152: Function2<Composer, Int, Unit> = composableLambdaInstance(-805262208, false, `ComposableSingletons$StreamForgeScreenKt$60`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_153: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(134395872, false, `ComposableSingletons$StreamForgeScreenKt$61`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_154: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-84005073, false, `ComposableSingletons$StreamForgeScreenKt$62`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_155: Function2<Composer, Int, Unit> = composableLambdaInstance(-1370554124, false, `ComposableSingletons$StreamForgeScreenKt$63`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_156: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(419531775, false, `ComposableSingletons$StreamForgeScreenKt$64`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_157: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(201130830, false, `ComposableSingletons$StreamForgeScreenKt$65`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_158: Function2<Composer, Int, Unit> = composableLambdaInstance(-1085418221, false, `ComposableSingletons$StreamForgeScreenKt$66`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_159 takes `$67` and lambda_160 takes `$69`, stepping over `$68`, which lambda_16
     * owns.
     */
    internal val lambda_159: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1557710363, false, `ComposableSingletons$StreamForgeScreenKt$67`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_160: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1582047597, false, `ComposableSingletons$StreamForgeScreenKt$69`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_161: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(592248654, false, `ComposableSingletons$StreamForgeScreenKt$70`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_162: Function2<Composer, Int, Unit> = composableLambdaInstance(-1000195200, false, `ComposableSingletons$StreamForgeScreenKt$71`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_163: Function2<Composer, Int, Unit> = composableLambdaInstance(-1224397655, false, `ComposableSingletons$StreamForgeScreenKt$72`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_164: Function2<Composer, Int, Unit> = composableLambdaInstance(-1004544007, false, `ComposableSingletons$StreamForgeScreenKt$73`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_162 through lambda_165 are four consecutive receiver-less Function2 fields, with
     * suffixes `$71` to `$74`.
     */
    internal val lambda_165: Function2<Composer, Int, Unit> = composableLambdaInstance(1392536636, false, `ComposableSingletons$StreamForgeScreenKt$74`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_166: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1121105398, false, `ComposableSingletons$StreamForgeScreenKt$75`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_167: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1567965896, false, `ComposableSingletons$StreamForgeScreenKt$76`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_168: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-2139268658, false, `ComposableSingletons$StreamForgeScreenKt$77`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_169 takes `$78` and lambda_170 takes `$80`, stepping over `$79`, which lambda_17
     * owns.
     */
    internal val lambda_169: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2070699250, false, `ComposableSingletons$StreamForgeScreenKt$78`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_170: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-393349700, false, `ComposableSingletons$StreamForgeScreenKt$80`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_171: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-938127315, false, `ComposableSingletons$StreamForgeScreenKt$81`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_172: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(263014028, false, `ComposableSingletons$StreamForgeScreenKt$82`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_173: Function2<Composer, Int, Unit> = composableLambdaInstance(2120328081, false, `ComposableSingletons$StreamForgeScreenKt$83`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_174: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1440484698, false, `ComposableSingletons$StreamForgeScreenKt$84`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_175: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-428529239, false, `ComposableSingletons$StreamForgeScreenKt$85`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_176: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1113032480, false, `ComposableSingletons$StreamForgeScreenKt$86`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_177: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1702337355, false, `ComposableSingletons$StreamForgeScreenKt$87`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_178: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-501196012, false, `ComposableSingletons$StreamForgeScreenKt$88`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_179 takes `$89` and lambda_180 takes `$91`, stepping over `$90`, which lambda_18
     * owns.
     */
    internal val lambda_179: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1338501641, false, `ComposableSingletons$StreamForgeScreenKt$89`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_180: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(589036920, false, `ComposableSingletons$StreamForgeScreenKt$91`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_181: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1287914293, false, `ComposableSingletons$StreamForgeScreenKt$92`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_182: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-2132822213, false, `ComposableSingletons$StreamForgeScreenKt$93`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_183: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(577022090, false, `ComposableSingletons$StreamForgeScreenKt$94`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_184: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-789203341, false, `ComposableSingletons$StreamForgeScreenKt$95`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_185: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(2038725924, false, `ComposableSingletons$StreamForgeScreenKt$96`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_186: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1703134189, false, `ComposableSingletons$StreamForgeScreenKt$97`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_187: Function2<Composer, Int, Unit> = composableLambdaInstance(721614972, false, `ComposableSingletons$StreamForgeScreenKt$98`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_188: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1949930555, false, `ComposableSingletons$StreamForgeScreenKt$99`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_189 takes `$100` and lambda_190 takes `$102`, stepping over `$101`, which lambda_19
     * owns.
     */
    internal val lambda_189: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-559086030, false, `ComposableSingletons$StreamForgeScreenKt$100`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_190: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(741508974, false, `ComposableSingletons$StreamForgeScreenKt$102`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_191: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(30696576, false, `ComposableSingletons$StreamForgeScreenKt$103`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_192: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-220116241, false, `ComposableSingletons$StreamForgeScreenKt$104`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_193: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1812630836, false, `ComposableSingletons$StreamForgeScreenKt$105`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_194: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-88885288, false, `ComposableSingletons$StreamForgeScreenKt$106`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_195: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-829063971, false, `ComposableSingletons$StreamForgeScreenKt$107`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_196: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1600085067, false, `ComposableSingletons$StreamForgeScreenKt$108`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_197: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(635291564, false, `ComposableSingletons$StreamForgeScreenKt$109`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_198: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1070384733, false, `ComposableSingletons$StreamForgeScreenKt$110`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_199 takes `$111`, and lambda_200 jumps to `$114`. `$112` is held by lambda_2 and
     * `$113` by lambda_20.
     */
    internal val lambda_199: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-422157276, false, `ComposableSingletons$StreamForgeScreenKt$111`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_200 through lambda_205 are six consecutive LazyItemScope fields, with suffixes `$114`
     * to `$119`. Each is a separate wrapper object with its own key.
     */
    internal val lambda_200: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(226070181, false, `ComposableSingletons$StreamForgeScreenKt$114`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_201: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(874297638, false, `ComposableSingletons$StreamForgeScreenKt$115`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_202: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1522525095, false, `ComposableSingletons$StreamForgeScreenKt$116`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_203: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-2124214744, false, `ComposableSingletons$StreamForgeScreenKt$117`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_204: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-149006342, false, `ComposableSingletons$StreamForgeScreenKt$118`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_205: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-2120176399, false, `ComposableSingletons$StreamForgeScreenKt$119`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * lambda_206 is the last receiver-less Function2 field in the object. Its body class is
     * `$120`.
     */
    internal val lambda_206: Function2<Composer, Int, Unit> = composableLambdaInstance(1812655820, false, `ComposableSingletons$StreamForgeScreenKt$120`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_207: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1918365341, false, `ComposableSingletons$StreamForgeScreenKt$121`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_208: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-809216806, false, `ComposableSingletons$StreamForgeScreenKt$122`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_209 takes `$123` and lambda_210 takes `$125`, stepping over `$124`, which lambda_21
     * owns.
     */
    internal val lambda_209: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1644169652, false, `ComposableSingletons$StreamForgeScreenKt$123`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_210: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1629584643, false, `ComposableSingletons$StreamForgeScreenKt$125`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_211 is the last field and takes `$126`. The count continues at lambda_22 with `$127`.
     * All 211 fields are built together the first time any member of the object is read. If
     * loading any body class fails during that step, the object's initialization fails, and no
     * field can be read afterwards.
     */
    internal val lambda_211: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1968286330, false, `ComposableSingletons$StreamForgeScreenKt$126`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
