package app.operators

// Arithmetic on [operators], with the operand taken from [operands] by index or given directly.
interface Operable {
	val operators: OperableOps
	val operands: OperableOps.Operands
	/**
	 * Int overloads fetch the operand through operands[index]; OperableOps overloads use the given
	 * value directly.
	 */
	operator fun plus(index: Int) = operators + operands[index]
	operator fun plus(other: OperableOps) = operators + other


	operator fun minus(index: Int) = operators - operands[index]
	operator fun minus(other: OperableOps) = operators - other

	operator fun times(index: Int) = operators * operands[index]
	operator fun times(other: OperableOps) = operators * other

	/**
	 * Division accepts only an index; there is no OperableOps overload.
	 */
	operator fun div(index: Int) = operators / operands[index]

	operator fun rem(index: Int) = operators % operands[index]
	operator fun rem(other: OperableOps) = operators % other



}
