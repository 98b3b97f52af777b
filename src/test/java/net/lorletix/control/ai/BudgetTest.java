/*
 * Drives Budget directly: refuse returns null to allow a question, or a message key naming the
 * limit that stops it, and charge counts one question. configure resets the limits between steps
 * so that each step isolates one rule. Pricing comes from the config written before start, and
 * spend turns token counts into cost. A fresh Budget loaded from the same core shows which
 * counters come back.
 */
package net.lorletix.control.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.lorletix.control.StandinRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The assistant's limits, called directly: the Premium check stands before them in AiService.ask. */
class BudgetTest {

    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    @Test
    void refusesByCooldownPlayerServerAndSpendInThatOrder(@TempDir Path root) throws Exception {
        StandinRun.write(root, "plugins/ShadowControl/config.yml",
                "ai:\n  pricing:\n    gpt-4_1: {input: 3.0, output: 12.0}\n");
        try (StandinRun run = StandinRun.start(root)) {
            Budget budget = run.core().ai().budget();
            // configure(60, 2, 3, 5.0) sets a 60 s cooldown, 2 questions per player, 3 per server
            // and 5.0 of spend, as the refusals below bear out.
            budget.configure(60, 2, 3, 5.0);
            assertNull(budget.refuse(A));
            budget.charge(A);
            assertEquals("ai.limit.wait", budget.refuse(A));
            assertTrue(budget.waitLeft(A) >= 59);
            // With the cooldown at 0, A's second question gets through, so the next refusal comes
            // from the per-player cap of 2.
            budget.configure(0, 2, 3, 5.0);
            assertNull(budget.refuse(A));
            budget.charge(A);
            assertEquals("ai.limit.player", budget.refuse(A));
            assertNull(budget.refuse(B));
            budget.charge(B);
            // The server's allowance stops even someone who never asked.
            assertEquals("ai.limit.server", budget.refuse(UUID.randomUUID()));
            // -1 lifts both question caps (shown as unlimited), leaving only the spend limit.
            budget.configure(0, -1, -1, 5.0);
            assertNull(budget.refuse(A));

            // A model with no pricing entry costs 0.
            assertEquals(0, budget.estimate("unpriced", 1_000_000, 1_000_000));
            // GPT-4.1 meets the gpt-4_1 price: 2 million input at 3.0 plus 1 million output at
            // 12.0 gives 6 + 12 = 18.0, past the 5.0 limit.
            budget.spend("GPT-4.1", 2_000_000, 1_000_000);
            assertEquals(18.0, budget.spentToday(), 1e-9);
            assertEquals("ai.limit.spend", budget.refuse(A));
            String shown = run.run("sc ai");
            assertTrue(shown.contains("Questions today: 3 / unlimited") && shown.contains("Spent today: 18.000 / 5.00"), shown);

            // The day's ledger is read back; the players' cooldowns are not.
            Budget loaded = new Budget(run.core());
            loaded.load();
            // A 60 s cooldown and 1 per player still allow A, so neither A's cooldown nor A's own
            // count came back, though the day's total of 3 and the spend did.
            loaded.configure(60, 1, -1, 0);
            assertEquals(3, loaded.askedToday());
            assertEquals(18.0, loaded.spentTotal(), 1e-9);
            assertNull(loaded.refuse(A));
        }
    }
}
