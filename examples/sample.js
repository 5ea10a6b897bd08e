var point = { x: 3, y: 4 };
var list = [10, 20, 30];

// add() is declared before it runs: Step Into on the call below enters it.
function add(a, b) {
    var sum = a + b;
    return sum;
}

var total = add(point.x, list[1]);
print("total = " + total);
