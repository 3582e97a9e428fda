package app;

class Trace {

	hook Log {

		Log(method(..args)) {
			execute(method);
		}

		before() {
			System.out.println("before " + calledmethod.getName());
		}

		replace() {
			return proceed();
		}

		after() {
			System.out.println("after " + calledmethod.getName());
		}

	}

}
