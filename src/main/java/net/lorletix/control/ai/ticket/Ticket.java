package net.lorletix.control.ai.ticket;

import java.util.UUID;

/**
 * One message a player sent to the staff, with who took it, who handled it
 * and the answer they got.
 */
public record Ticket(
		int id,
		UUID player,
		String playerName,
		String question,
		String summary,
		Status status,
		long createdAt,
		String claimedBy,
		long claimedAt,
		String handledBy,
		long handledAt,
		String answer) {

	/** Where one ticket sits in its life. */
	public enum Status {

		/** Not claimed by anyone. */
		OPEN("<gold>", "open"),

		/** A staff member has claimed it and is working on it. */
		TAKEN("<yellow>", "taken"),

		/** A reply was sent. */
		ANSWERED("<green>", "answered"),

		/** Closed. */
		CLOSED("<dark_gray>", "closed");

		private final String colour;

		private final String label;

		Status(String colour, String label) {
			this.colour = colour;
			this.label = label;
		}

		/** The MiniMessage colour this status is shown in. */
		public String colour() {
			return colour;
		}

		/** The {@code ticket-status.*} key this status reads as. */
		public String key() {
			return "ticket-status." + label;
		}

		/** True while it still needs attention. */
		public boolean pending() {
			return this == OPEN || this == TAKEN;
		}
	}

	/** A new open ticket, stamped now. */
	public static Ticket fresh(int id, UUID player, String playerName, String question, String summary) {
		// New tickets use "" and 0L for the claim and handling fields, which claimed() and
		// handled() read as false and stamp() shows as "-". A null summary becomes "", so
		// headline() falls back to the question.
		return new Ticket(
				id, player, playerName, question,
				summary == null ? "" : summary,
				Status.OPEN, System.currentTimeMillis(),
				"", 0L, "", 0L, "");
	}

	/** This ticket with a staff member now holding it. */
	public Ticket claimedBy(String staff) {
		return new Ticket(
				id, player, playerName, question, summary,
				Status.TAKEN, createdAt,
				staff, System.currentTimeMillis(),
				handledBy, handledAt, answer);
	}

	/** This ticket free for anyone to take. */
	public Ticket released() {
		// Only the claim is cleared; an earlier handler, time and answer stay on the ticket.
		return new Ticket(
				id, player, playerName, question, summary,
				Status.OPEN, createdAt,
				"", 0L,
				handledBy, handledAt, answer);
	}

	/** This ticket marked with the given status by a staff member; a null reply keeps the old answer. */
	public Ticket handled(Status status, String staff, String reply) {
		// The claim is kept as it was. Any status can be passed, so this can also close a ticket
		// that was never claimed.
		return new Ticket(
				id, player, playerName, question, summary,
				status, createdAt,
				claimedBy, claimedAt,
				staff, System.currentTimeMillis(),
				reply == null ? answer : reply);
	}

	/** This ticket opened again. */
	public Ticket reopened() {
		// Unlike released(), this also clears the handler, but the last answer is kept.
		return new Ticket(
				id, player, playerName, question, summary,
				Status.OPEN, createdAt,
				"", 0L,
				"", 0L, answer);
	}

	/** True while it still needs attention. */
	public boolean pending() {
		return status.pending();
	}

	/** True when one person has it. */
	public boolean claimed() {
		// Blank counts as unclaimed, matching the "" that fresh(), released() and reopened()
		// store.
		return claimedBy != null && !claimedBy.isBlank();
	}

	/** True when someone has marked it. */
	public boolean handled() {
		return handledBy != null && !handledBy.isBlank();
	}

	/** One short line that says what it is about, for a list row. */
	public String headline() {
		String text = (summary != null && !summary.isBlank()) ? summary : question;
		text = text.replace('\n', ' ').strip();
		// The line is capped at 60 characters. A 75-character text becomes its first 59 characters
		// plus "…", which is 60.
		return text.length() <= 60 ? text : text.substring(0, 59) + "…";
	}
}
